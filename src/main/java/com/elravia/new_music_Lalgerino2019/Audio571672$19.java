/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

// anonymous class implementing Runnable
final class Audio571672$19
	implements Runnable
{
	final Audio571672 activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio571672$19(Audio571672 audio571672)
	{
		activity = audio571672;
	}
}
