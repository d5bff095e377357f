/*
 * Track-info callback that, when a lookup ends, closes dialog 3 and the spinner, fills the
 * activity's track-info fields and shows dialog 2.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571669$17
implements TrackInfoTask.Callback {
    final Audio571669 activity;
    final AudioItem item;

    Audio571669$17(Audio571669 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onFinished(AudioItem trackInfo, Result result) {
        this.activity.removeDialog(3);
        this.activity.hideRefreshSpinner();
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album and year come from the lookup when it returned one and are blanked
        // otherwise; title and description always come from the stored item, and the shoutcast
        // field is always cleared.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfo();
        this.activity.showDialog(2);
    }
}
