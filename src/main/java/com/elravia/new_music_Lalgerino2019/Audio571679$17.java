/*
 * Once info for one item arrives, removes dialog 3, fills the activity's track-info fields and
 * shows dialog 2 with showingTrackInfo set.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571679$17 implements TrackInfoCallback
{
  final Audio571679 activity;
  final AudioItem item;

  Audio571679$17(Audio571679 that, AudioItem item)
  {
    activity = that;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo itemInfo)
  {
    activity.removeDialog(3);
    Audio571679.access$5300(activity);
    activity.trackInfoTitle = item.title;

    if (itemInfo != null)
    {
      activity.trackInfoArtist = itemInfo.artist;
      activity.trackInfoAlbum = itemInfo.album;
      activity.trackInfoYear = itemInfo.year;
    }
    else
    {
      // With no info, artist, album and year are blanked instead of keeping earlier values.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    activity.trackInfoShoutcast = "";
    // Title and description come from the item itself whether or not info was found.
    activity.trackInfoDescription = item.description;
    Audio571679.access$5100(activity);
    activity.showingTrackInfo = true;
    Audio571679.access$5500(activity);
    activity.showDialog(2);
  }
}
