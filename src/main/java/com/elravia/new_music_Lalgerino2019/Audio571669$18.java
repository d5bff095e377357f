/*
 * Shows track info for the stored item without any lookup result: it closes dialog 3 and the
 * spinner, blanks artist, album, year and shoutcast, takes title and description from the item,
 * and shows dialog 2.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571669$18
implements Runnable {
    final Audio571669 activity;
    final AudioItem item;

    Audio571669$18(Audio571669 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideRefreshSpinner();
        this.activity.refreshTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
