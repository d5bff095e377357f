package com.elravia.new_music_Lalgerino2019;

/**
 * Title and description always come from the item. The other fields fall back to empty strings
 * when no info came, so values from a previous item never show.
 */
final class Audio571679$17 implements TrackInfoCallback
{
  final Audio571679 this$0;
  final AudioItem val$item;

  Audio571679$17(Audio571679 that, AudioItem item)
  {
    this$0 = that;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo itemInfo)
  {
    this$0.removeDialog(3);
    Audio571679.access$5300(this$0);
    this$0.trackInfoTitle = val$item.title;

    if (itemInfo != null)
    {
      this$0.trackInfoArtist = itemInfo.artist;
      this$0.trackInfoAlbum = itemInfo.album;
      this$0.trackInfoYear = itemInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }

    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio571679.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audio571679.access$5500(this$0);
    this$0.showDialog(2);
  }
}
