/*
 * Fills the activity's track-info fields once track info arrives, then shows dialog 2 after
 * removing dialog 3. Title and description come from the item; artist, album and year come from
 * the result, or are blanked when it is null.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571680$17 implements TrackInfoListener
{
    final Audio571680 activity;
    final AudioItem item;

    Audio571680$17(Audio571680 audioactivity, AudioItem audioitem)
    {
        activity = audioactivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Views are refreshed before the dialog opens, so it shows the new values.
        activity.updateTrackInfoViews();
        activity.trackInfoShowing = true;
        activity.prepareTrackInfo();
        activity.showDialog(2);
    }
}
