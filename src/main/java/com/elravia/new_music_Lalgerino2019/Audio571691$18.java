package com.elravia.new_music_Lalgerino2019;

final class Audio571691$18
  implements Runnable
{

  Audio571691$18(Audio571691 audio571691_1, AudioItem audioitem1)
  {
    this$0 = audio571691_1;
    item = audioitem1;
  }

  @Override
  public final void run()
  {
    // Fallback that shows only title and description. The other fields are blanked before dialog 2
    // opens.
    this$0.removeDialog(3);
    this$0.resetTrackInfoState();
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  final Audio571691 this$0;
  final AudioItem item;
}
