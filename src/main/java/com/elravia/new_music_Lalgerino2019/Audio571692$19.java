/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

final class Audio571692$19 implements Runnable
{
    Audio571692$19(Audio571692 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

    final Audio571692 audio;
}
