package com.elravia.new_music_Lalgerino2019;

final class Audio571682$18 implements Runnable {

    final Audio571682 this$0;
    final AudioItem item;

    Audio571682$18(Audio571682 audio571682, AudioItem item) {
        this.this$0 = audio571682;
        this.item = item;
    }

    @Override
    public final void run() {

        // Same steps as the track-info callback with null info.
        this$0.removeDialog(3);
        this$0.hideRefreshSpinner();
        // Unlike the callback, refreshTrackInfo here runs before infoLoaded is set to true.
        this$0.refreshTrackInfo();
        this$0.itemName = this.item.title;

        // Track info wasn't obtained: clear the fields
        this$0.artist = "";
        this$0.album = "";
        this$0.title = "";
        this$0.extra = "";
        this$0.imageUrl = this.item.description;
        this$0.updateTrackInfoText();
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }
}
