package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; 1 equals Toast.LENGTH_LONG.
 */
final class Audio571679$19 implements Runnable
{
  final Audio571679 this$0;

  Audio571679$19(Audio571679 that)
  {
    this$0 = that;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
