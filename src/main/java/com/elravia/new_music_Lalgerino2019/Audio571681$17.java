/*
 * Track-info callback that closes dialog 3 and the refresh spinner when a lookup finishes. It then
 * copies the item's title and description and the found artist, album and year into the activity,
 * and opens dialog 2.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571681$17 implements TrackInfoTask.Callback {
    final AudioItem item;
    final Audio571681 activity;

    Audio571681$17(Audio571681 audio571681, AudioItem audioItem) {
        this.activity = audio571681;
        this.item = audioItem;
    }

    @Override
    public final void onFinished(AudioItem trackInfo, Result result) {
        this.activity.removeDialog(3);
        this.activity.hideRefreshSpinner();
        this.activity.trackInfoTitle = this.item.title;
        // A null lookup result blanks artist, album and year instead of keeping values from an
        // earlier track.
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
        this.activity.trackInfoShowing = true;
        // refreshTrackInfo runs here after all fields are filled and before dialog 2 is shown.
        this.activity.refreshTrackInfo();
        this.activity.showDialog(2);
    }
}
