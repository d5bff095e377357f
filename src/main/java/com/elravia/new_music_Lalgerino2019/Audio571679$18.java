/*
 * Shows dialog 2 with only the item's title and description and the other fields blank, after
 * removing dialog 3; unlike the $17 callback it calls access$5500 before filling the fields.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571679$18 implements Runnable
{
  final Audio571679 activity;
  final AudioItem item;

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audio571679.access$5300(activity);
    Audio571679.access$5500(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio571679.access$5100(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

  Audio571679$18(Audio571679 that, AudioItem item)
  {
    activity = that;
    this.item = item;
  }
}
