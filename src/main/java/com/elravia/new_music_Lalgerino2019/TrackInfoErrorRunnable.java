/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio571671 audio;
	TrackInfoErrorRunnable(final Audio571671 audio)
	{
		this.audio = audio;
	}
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
