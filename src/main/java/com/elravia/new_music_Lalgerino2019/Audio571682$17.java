/*
 * Fills the activity's track fields from a finished lookup, then shows dialog 2. A null info
 * blanks the artist, album and year; shoutcast is always cleared, and the title and description
 * always come from the requested item, not from the result.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571682$17 implements TrackInfoTask.Callback {

    final Audio571682 activity;
    final AudioItem item;

    Audio571682$17(Audio571682 audio571682, AudioItem item) {
        this.activity = audio571682;
        this.item = item;
    }

    @Override
    public final void onFinished(AudioItem info, Result result) {
        activity.removeDialog(3);
        activity.hideRefreshSpinner();
        activity.itemName = this.item.title;
        if (info != null) {
            activity.artist = info.artist;
            activity.album = info.album;
            activity.year = info.year;
        } else {

            activity.artist = "";
            activity.album = "";
            activity.year = "";
        }
        activity.shoutcast = "";
        activity.description = this.item.description;
        activity.updateTrackInfoText();
        // Set after updateTrackInfoText and before refreshTrackInfo and the dialog.
        activity.infoLoaded = true;
        activity.refreshTrackInfo();
        activity.showDialog(2);
    }
}
