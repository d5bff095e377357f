/*
 * Listener that fills the activity's track-info fields for the captured item from a fetched
 * TrackInfo, then shows the track-info dialog.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571691$17
  implements TrackInfoListener
{

  Audio571691$17(Audio571691 audio571691_1, AudioItem audioitem1)
  {
    activity = audio571691_1;
    item = audioitem1;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    activity.removeDialog(3);
    activity.resetTrackInfoState();
    activity.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year left blank. The title and
    // description always come from the item.
    if(info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    } else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }

  final Audio571691 activity;
  final AudioItem item;
}
