/*
 * Removes dialog 3 and shows a long toast saying track info could not be got, using the activity
 * as the toast Context.
 */
package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    final Audio571678 audio;

    UnableToGetInfoRunnable(final Audio571678 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
