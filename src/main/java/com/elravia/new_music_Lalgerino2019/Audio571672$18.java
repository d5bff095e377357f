/*
 * Runnable that removes dialog 3 and shows dialog 2 for an item using only its title and
 * description, clearing the artist, album, year and Shoutcast fields.
 */
package com.elravia.new_music_Lalgerino2019;

// anonymous class implementing Runnable
final class Audio571672$18
	implements Runnable
{
	final Audio571672 activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio571672.access$5300(activity);
		// Here access$5500 runs before the fields are set, whereas Audio571672$17 calls it after.
		Audio571672.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio571672.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio571672$18(Audio571672 audio571672, AudioItem audioitem)
	{
		activity = audio571672;
		item = audioitem;
	}
}
