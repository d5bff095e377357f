package com.elravia.new_music_Lalgerino2019;

final class Audio571691$17
  implements TrackInfoListener
{

  Audio571691$17(Audio571691 audio571691_1, AudioItem audioitem1)
  {
    this$0 = audio571691_1;
    item = audioitem1;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed and the state reset before the fields are filled, so nothing from an
    // earlier track remains.
    this$0.removeDialog(3);
    this$0.resetTrackInfoState();
    this$0.trackInfoTitle = item.title;
    if(info != null)
    {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    } else
    {
      // Without info the fields are blanked rather than left holding the previous track's values.
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }

  final Audio571691 this$0;
  final AudioItem item;
}
