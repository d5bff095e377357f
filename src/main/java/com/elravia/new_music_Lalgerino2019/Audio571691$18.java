/*
 * Runnable that opens the track-info dialog for the captured item with only its title and
 * description, leaving the artist, album, year and shoutcast fields empty.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571691$18
  implements Runnable
{

  Audio571691$18(Audio571691 audio571691_1, AudioItem audioitem1)
  {
    activity = audio571691_1;
    item = audioitem1;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.resetTrackInfoState();
    // Here the dialog is prepared before the fields are set, the reverse of the listener's order.
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

  final Audio571691 activity;
  final AudioItem item;
}
