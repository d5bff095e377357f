/*
 * Runnable that closes dialog 3 of the activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

final class Audio571688$19 implements Runnable {

    final Audio571688 activity;

    Audio571688$19(Audio571688 audio571688)
    {
        activity = audio571688;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
