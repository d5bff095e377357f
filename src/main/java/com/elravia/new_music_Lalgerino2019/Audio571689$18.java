/*
 * Shows dialog 2 for one AudioItem using only its title and description: it removes dialog 3,
 * blanks artist, album, year and Shoutcast, and sets showingTrackInfo. Unlike the listener path,
 * access$5500 runs here before the fields are set rather than after access$5100.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571689$18 implements Runnable {
	final Audio571689 owner;
	final AudioItem val$audioItem;

	Audio571689$18(final Audio571689 audio571689, final AudioItem val$audioItem) {
		this.owner = audio571689;
		this.val$audioItem = val$audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio571689.access$5300(this.owner);
		Audio571689.access$5500(this.owner);
		this.owner.trackInfoTitle = this.val$audioItem.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.val$audioItem.description;
		Audio571689.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
