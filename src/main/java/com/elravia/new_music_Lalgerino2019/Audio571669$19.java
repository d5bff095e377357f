/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

final class Audio571669$19
implements Runnable {
    final Audio571669 activity;

    Audio571669$19(Audio571669 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
