/*
 * A Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * fetched, with audio serving as the toast's Context.
 */
package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {
    private final Audio571675 audio;

    TrackInfoErrorRunnable2(Audio571675 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
