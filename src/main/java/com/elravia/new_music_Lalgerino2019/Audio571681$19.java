/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

final class Audio571681$19 implements Runnable {
    final Audio571681 activity;

    Audio571681$19(Audio571681 audio571681) {
        this.activity = audio571681;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
