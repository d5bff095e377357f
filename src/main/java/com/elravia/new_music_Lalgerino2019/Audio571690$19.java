/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

final class Audio571690$19 implements Runnable {

	final Audio571690 owner;
	
	Audio571690$19 (Audio571690 w) {
		owner = w;
	}

	@Override
	public final void run () {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();			
	}
}
