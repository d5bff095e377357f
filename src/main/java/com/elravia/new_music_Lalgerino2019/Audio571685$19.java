/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

final class Audio571685$19 implements Runnable {
	final Audio571685 activity;
	
	Audio571685$19(final Audio571685 this$) {
		this.activity=this$;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
