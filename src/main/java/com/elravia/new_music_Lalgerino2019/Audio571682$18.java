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
        Audio571682.access$5300(this$0);
        // Unlike the callback, access$5500 here runs before infoLoaded is set to true.
        Audio571682.access$5500(this$0);
        this$0.itemName = this.item.name;

        // Track info wasn't obtained: clear the fields
        this$0.artist = "";
        this$0.album = "";
        this$0.title = "";
        this$0.extra = "";
        this$0.imageUrl = this.item.imageUrl;
        Audio571682.access$5100(this$0);
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }
}
