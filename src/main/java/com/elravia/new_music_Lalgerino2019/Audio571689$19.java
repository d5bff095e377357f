/*
 * Removes dialog 3 and shows a long Toast with the unable_to_get_track_info string, using the
 * owning Audio571689 as the Context.
 */
package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

final class Audio571689$19 implements Runnable {
	final Audio571689 owner;

	Audio571689$19(final Audio571689 audio571689) {
		this.owner = audio571689;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
