/*
 * Listener that dismisses dialog 3 and shows the track-info dialog once a lookup returns. The
 * title and description come from the item, while artist, album and year come from trackInfo or
 * are blank when it is null. Unlike EmptyTrackInfoRunnable, prepareTrackInfoDialog runs after the
 * views are refreshed.
 */
package com.elravia.new_music_Lalgerino2019;

final class TrackInfoCallback implements TrackInfoListener {
    private final Audio571675 audio;
    private final AudioItem item;

    TrackInfoCallback(Audio571675 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
