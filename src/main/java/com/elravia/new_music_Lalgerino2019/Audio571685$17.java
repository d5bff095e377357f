/*
 * Listener that, once track info arrives, closes dialog 3, fills the activity's track fields from
 * the item and the info, marks track info as showing and opens dialog 2.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571685$17 implements TrackInfoListener {
	final Audio571685 activity;
    final AudioItem item;
	
	Audio571685$17(final Audio571685 this$, final AudioItem item) {
		this.activity=this$;
        this.item=item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo mTrackInfo) {
		this.activity.removeDialog(3);
		Audio571685.access$5300(this.activity);
		this.activity.trackTitle = this.item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings so
		// no values from a previous track remain.
		if (mTrackInfo != null) {
			this.activity.trackArtist = mTrackInfo.artist;
			this.activity.trackAlbum = mTrackInfo.album;
			this.activity.trackYear = mTrackInfo.year;
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		Audio571685.access$5100(this.activity);
		// The flag is set before access$5500 and showDialog(2) run.
		this.activity.showingTrackInfo = true;
		Audio571685.access$5500(this.activity);
		this.activity.showDialog(2);
	}
	
}
