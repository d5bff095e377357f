package com.elravia.new_music_Lalgerino2019;

final class Audio571682$17 implements TrackInfoTask.Callback {

    final Audio571682 this$0;
    final AudioItem item;

    Audio571682$17(Audio571682 audio571682, AudioItem item) {
        this.this$0 = audio571682;
        this.item = item;
    }

    @Override
    public final void onFinished(AudioItem info, Result result) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
        this$0.removeDialog(3);
        this$0.hideRefreshSpinner();
        this$0.itemName = this.item.title;
        if (info != null) {
            this$0.artist = info.artist;
            this$0.album = info.album;
            this$0.title = info.year;
        } else {

            // Null info clears the fields, so the dialog never shows the previous item's values.
            this$0.artist = "";
            this$0.album = "";
            this$0.title = "";
        }
        this$0.extra = "";
        this$0.imageUrl = this.item.description;
        this$0.updateTrackInfoText();
        // Set after updateTrackInfoText and before refreshTrackInfo and the dialog.
        this$0.infoLoaded = true;
        this$0.refreshTrackInfo();
        this$0.showDialog(2);
    }
}
