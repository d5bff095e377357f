package com.elravia.new_music_Lalgerino2019;

final class Audio571682$18 implements Runnable {

    final Audio571682 activity;
    final AudioItem item;

    Audio571682$18(Audio571682 audio571682, AudioItem item) {
        this.activity = audio571682;
        this.item = item;
    }

    @Override
    public final void run() {

        // Same steps as the track-info callback with null info.
        activity.removeDialog(3);
        activity.hideRefreshSpinner();
        // Unlike the callback, refreshTrackInfo here runs before infoLoaded is set to true.
        activity.refreshTrackInfo();
        activity.itemName = this.item.title;

        // Track info wasn't obtained: clear the fields
        activity.artist = "";
        activity.album = "";
        activity.year = "";
        activity.shoutcast = "";
        activity.description = this.item.description;
        activity.updateTrackInfoText();
        activity.infoLoaded = true;
        activity.showDialog(2);
    }
}
