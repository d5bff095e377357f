/*
 * Shows dialog 2 for an item using only its title and description, with artist, album, year and
 * shoutcast blanked, without any fetched track info.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571680$18
    implements Runnable
{
    final Audio571680 activity;
    final AudioItem item;

    Audio571680$18(Audio571680 audioactivity, AudioItem audioitem)
    {
        activity = audioactivity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfoDialog();
        // Unlike the listener in Audio571680$17, prepareTrackInfo runs here before the fields are
        // set.
        activity.prepareTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
