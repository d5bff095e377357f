/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

final class Audio571679$19 implements Runnable
{
  final Audio571679 activity;

  Audio571679$19(Audio571679 that)
  {
    activity = that;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
