/*
 * Runnable that opens dialog 2 for an item with no fetched track info: it closes dialog 3, empties
 * artist, album, year and shoutcast, and takes title and description from the item.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571685$18 implements Runnable {
	final Audio571685 activity;
    final AudioItem item;
	
	Audio571685$18(final Audio571685 this$, final AudioItem item) {
		this.activity=this$;
        this.item=item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio571685.access$5300(this.activity);
		// Unlike Audio571685$17, access$5500 runs here before the track fields are set.
		Audio571685.access$5500(this.activity);
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		Audio571685.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
	
}
