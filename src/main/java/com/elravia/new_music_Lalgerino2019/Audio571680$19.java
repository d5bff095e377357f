/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

final class Audio571680$19
    implements Runnable
{
    final Audio571680 activity;

    Audio571680$19(Audio571680 audioactivity)
    {
        activity = audioactivity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
