/*
 * When track info arrives for one AudioItem, removes dialog 3, fills the owner's trackInfo fields
 * and then shows dialog 2. Title and description always come from the item. Artist, album and year
 * come from trackInfo, or are blank when it is null, and the Shoutcast field is always cleared.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571689$17 implements TrackInfoListener {
	final Audio571689 owner;
	final AudioItem val$audioItem;

	Audio571689$17(final Audio571689 audio571689, final AudioItem val$audioItem) {
		this.owner = audio571689;
		this.val$audioItem = val$audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Audio571689.access$5300(this.owner);
		this.owner.trackInfoTitle = this.val$audioItem.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.val$audioItem.description;
		Audio571689.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		Audio571689.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
