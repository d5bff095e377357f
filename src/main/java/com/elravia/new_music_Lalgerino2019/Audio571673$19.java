/*
 * Removes a dialog from the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

final class Audio571673$19 implements Runnable {
  final Audio571673 activity;

  Audio571673$19(Audio571673 audio)
  {
    this.activity = audio;
  }


  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
