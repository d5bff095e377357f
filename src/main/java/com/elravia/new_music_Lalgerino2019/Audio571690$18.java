/*
 * Shows dialog 2 for one AudioItem without looked-up details: artist, album, year and shoutcast
 * are blank, and only the item's title and description are set.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571690$18 implements Runnable {

	final Audio571690 owner;
	final AudioItem item;
	
	Audio571690$18 (Audio571690 w, AudioItem item_) {
		owner = w;
		item = item_;
	}
	
	@Override
	public final void run () {
		owner.removeDialog(3);
		owner.disableInfoIcon();
		owner.updateButtonStates();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoOptions();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
