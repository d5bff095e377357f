/*
 * Runnable that shows dialog 2 with only the item's title and description, blanking artist, album,
 * year and shoutcast. Unlike the TrackInfo listener, it resets the track-info view before filling
 * the fields.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571686$18
implements Runnable
{
	final Audio571686 activity;
	final AudioItem item;

	Audio571686$18(Audio571686 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearLoadingState();
		activity.resetTrackInfoView();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfoDisplay();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
