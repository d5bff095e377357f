/*
 * Receives track info for an item, removes dialog 3, fills the activity's trackInfo fields and
 * shows dialog 2.
 */
package com.elravia.new_music_Lalgerino2019;

// anonymous class implementing TrackInfoListener
final class Audio571672$17 implements TrackInfoListener
{
	final Audio571672 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Audio571672.access$5300(activity);
		activity.trackInfoTitle = item.title;
		// A null trackinfo leaves artist, album and year as empty strings; title and description
		// always come from the item, and the Shoutcast field is always blanked.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio571672.access$5100(activity);
		activity.showingTrackInfo = true;
		// access$5500 runs here after the fields are filled, whereas Audio571672$18 calls it
		// before.
		Audio571672.access$5500(activity);
		activity.showDialog(2);
	}

	Audio571672$17(Audio571672 audio571672, AudioItem audioitem)
	{
		activity = audio571672;
		item = audioitem;
	}
}
