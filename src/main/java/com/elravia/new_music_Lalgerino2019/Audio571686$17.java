/*
 * Listener that fills the activity's track-info fields for one item, then removes dialog 3 and
 * shows dialog 2. Title and description come from the item; artist, album and year come from the
 * received TrackInfo.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571686$17
implements TrackInfoListener
{
	final Audio571686 activity;
	final AudioItem item;

	Audio571686$17(Audio571686 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearLoadingState();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfoDisplay();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoView();
		activity.showDialog(2);
	}
}
