/*
 * Shows the track info dialog using only the AudioItem. It keeps the item's title and description,
 * blanks artist, album, year and shoutcast, and shows dialog 2 in place of dialog 3.
 */
package com.elravia.new_music_Lalgerino2019;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio571678 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio571678 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // The dialog is set up before the fields are filled.
        audio.removeDialog(3);
        audio.resetTrackInfoViews();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
