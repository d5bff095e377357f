/*
 * A Runnable that dismisses dialog 3 and shows dialog 2 as the track-info dialog, filled with only
 * the item's title and description while the artist, album, year and shoutcast fields are blank.
 */
package com.elravia.new_music_Lalgerino2019;

final class EmptyTrackInfoRunnable implements Runnable {
    private final Audio571675 audio;
    private final AudioItem item;

    EmptyTrackInfoRunnable(Audio571675 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
