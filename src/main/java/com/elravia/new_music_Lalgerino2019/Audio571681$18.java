package com.elravia.new_music_Lalgerino2019;

/**
 * Opens track info using only the item. Title and description come from it, and the other fields
 * are blanked.
 */
final class Audio571681$18 implements Runnable {
    final AudioItem item;
    final Audio571681 this$0;

    Audio571681$18(Audio571681 audio571681, AudioItem audioItem) {
        this.this$0 = audio571681;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshSpinner();
        // Here refreshTrackInfo runs before the fields are filled, not after as in the lookup path.
        this.this$0.refreshTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoText();
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
    }
}
