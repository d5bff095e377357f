/*
 * Listener that, once track details arrive, closes dialog 3, fills the outer screen's track-info
 * fields from the item and the details, and shows dialog 2.
 */
package com.elravia.new_music_Lalgerino2019;

final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audio571670 outer;

    TrackInfoLoadedListener(Audio571670 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    private final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.onTrackInfoRequestFinished();
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked so earlier
        // values do not carry over.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
