/*
 * Fills the owner's track info fields from one AudioItem and the looked-up TrackInfo, then clears
 * dialog 3 and the info icon, updates buttons and shows dialog 2.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571690$17 implements TrackInfoListener {

	final Audio571690 owner;
	final AudioItem item;
	
	Audio571690$17 (Audio571690 w, AudioItem item_) {
		owner = w;
		item = item_;
	}
	
	@Override
	public final void onTrackInfo (TrackInfo ti) {
		owner.removeDialog(3);
		owner.disableInfoIcon();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with only the item's title and description filled
		// in.
		if (null != ti) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoOptions();
		owner.showingTrackInfo = true;
		owner.updateButtonStates();
		owner.showDialog(2);
	}
}
