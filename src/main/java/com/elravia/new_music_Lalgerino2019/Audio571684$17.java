/*
 * Handles track info for one audio item: it removes dialog 3, fills the activity's track-info
 * fields from the item's title and description and from the result, marks the info as shown and
 * opens dialog 2.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571684$17 implements TrackInfoListener {
    final Audio571684 activity;
    final AudioItem item;

    Audio571684$17(final Audio571684 audio571684, final AudioItem item){
        super();
        this.activity = audio571684;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio571684.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so no values from an earlier track remain.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio571684.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio571684.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
