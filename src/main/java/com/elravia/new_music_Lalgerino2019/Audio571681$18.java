/*
 * Runnable that shows track info for an item without any lookup. It closes dialog 3 and the
 * spinner, takes the title and description from the item and opens dialog 2.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571681$18 implements Runnable {
    final AudioItem item;
    final Audio571681 activity;

    Audio571681$18(Audio571681 audio571681, AudioItem audioItem) {
        this.activity = audio571681;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideRefreshSpinner();
        // Here refreshTrackInfo runs before the fields are filled, not after as in the lookup path.
        this.activity.refreshTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast text are blanked, so only the item's own title and
        // description appear.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoText();
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
    }
}
