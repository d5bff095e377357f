package com.elravia.new_music_Lalgerino2019;

/**
 * Fills the activity's track-info fields from a lookup result and opens dialog 2.
 */
final class Audio571681$17 implements TrackInfoTask.Callback {
    final AudioItem item;
    final Audio571681 this$0;

    Audio571681$17(Audio571681 audio571681, AudioItem audioItem) {
        this.this$0 = audio571681;
        this.item = audioItem;
    }

    @Override
    public final void onFinished(AudioItem trackInfo, Result result) {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshSpinner();
        this.this$0.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast text is always cleared. Title and description always come from the item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoText();
        // The showing flag is set before showDialog(2) is called.
        this.this$0.trackInfoShowing = true;
        this.this$0.refreshTrackInfo();
        this.this$0.showDialog(2);
    }
}
