/*
 * Removes dialog 3 of the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

final class Audio571684$19 implements Runnable {
    final Audio571684 activity;

    Audio571684$19(final Audio571684 audio571684) {
        super();
        this.activity = audio571684;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
