/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

final class Audio571674$19 implements Runnable {
   final Audio571674 activity;

   Audio571674$19(Audio571674 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
