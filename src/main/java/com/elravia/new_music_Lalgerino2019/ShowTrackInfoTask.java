/*
 * Runnable that closes dialog 3 and shows dialog 2 with the item's title and description, blanking
 * the artist, album, year and shoutcast fields so values from an earlier track do not remain.
 */
package com.elravia.new_music_Lalgerino2019;

final class ShowTrackInfoTask implements Runnable {

    final Audio571670 outer;

    ShowTrackInfoTask(Audio571670 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    private final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.onTrackInfoRequestFinished();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
