/*
 * Listener for loaded track info. It closes dialog 3, fills the track-info fields from the item's
 * title and description and from the loaded artist, album and year, then shows dialog 2.
 */
package com.elravia.new_music_Lalgerino2019;

final class TrackInfoLoadListener implements TrackInfoListener
{
	final Audio571671 audio;
	final AudioItem item;
	TrackInfoLoadListener(final Audio571671 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// With no track info, the item's own title and description are still shown and the other
		// fields are blank.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// Here the views are updated before the dialog is prepared, the reverse of the fallback
		// runnable's order.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
