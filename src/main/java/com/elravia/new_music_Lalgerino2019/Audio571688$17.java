/*
 * Listener that, when track info for an item arrives, closes dialog 3, fills the activity's
 * trackInfo fields from the item and the result, sets showingTrackInfo and shows dialog 2.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571688$17 implements TrackInfoListener {

    final Audio571688 activity;
    final AudioItem item;

    Audio571688$17(Audio571688 audio571688, AudioItem audioitem)
    {
        activity = audio571688;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio571688.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null; the
        // shoutcast field is cleared in either case.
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
        Audio571688.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio571688.access$5500(activity);
        activity.showDialog(2);
    }
}
