package com.elravia.new_music_Lalgerino2019;

final class Audio571682$17 implements TrackInfoCallback {

    final Audio571682 this$0;
    final AudioItem item;

    Audio571682$17(Audio571682 audio571682, AudioItem item) {
        this.this$0 = audio571682;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
        this$0.removeDialog(3);
        Audio571682.access$5300(this$0);
        this$0.itemName = this.item.name;
        if (info != null) {
            this$0.artist = info.artist;
            this$0.album = info.album;
            this$0.title = info.title;
        } else {

            // Null info clears the fields, so the dialog never shows the previous item's values.
            this$0.artist = "";
            this$0.album = "";
            this$0.title = "";
        }
        this$0.extra = "";
        this$0.imageUrl = this.item.imageUrl;
        Audio571682.access$5100(this$0);
        // Set after access$5100 and before access$5500 and the dialog.
        this$0.infoLoaded = true;
        Audio571682.access$5500(this$0);
        this$0.showDialog(2);
    }
}
