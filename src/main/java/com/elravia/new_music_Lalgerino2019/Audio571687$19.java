/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

final class Audio571687$19
        implements Runnable
{
    final Audio571687 audio571687;

    Audio571687$19(Audio571687 audio571687)
    {
        this.audio571687 = audio571687;
    }

    @Override
    public final void run()
    {
        audio571687.removeDialog(3);
        Toast.makeText(audio571687, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
