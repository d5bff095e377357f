/*
 * Fallback when no track info is available. It closes dialog 3 and shows dialog 2 filled only from
 * the item's own title and description, with artist, album, year and the Shoutcast field left
 * blank.
 */
package com.elravia.new_music_Lalgerino2019;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Audio571671 audio;
	final AudioItem item;
	TrackInfoFallbackRunnable(final Audio571671 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The fields are set after prepareTrackInfoDialog, and this call pushes them into the
		// views.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
