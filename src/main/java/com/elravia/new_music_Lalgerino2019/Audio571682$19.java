/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; the track fields
 * are left unchanged.
 */
package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

final class Audio571682$19 implements Runnable {

    final Audio571682 activity;

    Audio571682$19(Audio571682 audio571682) {
        this.activity = audio571682;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(this.activity,
            R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
