/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the item's title and description,
 * every other trackInfo field blank.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571688$18 implements Runnable {

    final Audio571688 activity;
    final AudioItem item;

    Audio571688$18(Audio571688 audio571688, AudioItem audioitem)
    {
        activity = audio571688;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio571688.access$5300(activity);
        // Unlike the listener in Audio571688$17, access$5500 runs here before the fields are
        // filled, not after showingTrackInfo is set.
        Audio571688.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio571688.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
