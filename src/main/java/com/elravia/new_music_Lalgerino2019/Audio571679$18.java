package com.elravia.new_music_Lalgerino2019;

/**
 * Shows the same dialog as Audio571679$17 with only title and description. Here access$5500 runs
 * before the fields are set, not after.
 */
final class Audio571679$18 implements Runnable
{
  final Audio571679 this$0;
  final AudioItem val$item;

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio571679.access$5300(this$0);
    Audio571679.access$5500(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio571679.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  Audio571679$18(Audio571679 that, AudioItem item)
  {
    this$0 = that;
    val$item = item;
  }
}
