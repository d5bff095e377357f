/*
 * Track info callback that fills the title and description from the item and the artist, album and
 * year from the TrackInfo, blanking them when TrackInfo is null, then shows dialog 2 in place of
 * dialog 3.
 */
package com.elravia.new_music_Lalgerino2019;

final class TrackInfoLoadListener2 implements TrackInfoListener {

    final Audio571678 audio;
    final AudioItem item;


    TrackInfoLoadListener2(final Audio571678 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.resetTrackInfoViews();
        audio.trackInfoTitle = item.title;
        if (null != info) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindTrackInfoViews();
        audio.showingTrackInfo = true;

        // In this class prepareTrackInfoDialog runs after the fields are bound;
        // ShowTrackInfoRunnable calls it before.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

}
