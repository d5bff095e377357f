/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

final class Audio571686$19
implements Runnable
{
	final Audio571686 activity;

	Audio571686$19(Audio571686 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
