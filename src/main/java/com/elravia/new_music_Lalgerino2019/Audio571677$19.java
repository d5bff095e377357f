/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

final class Audio571677$19 implements Runnable {
  final Audio571677 owner;

  Audio571677$19(Audio571677 audio) {
    super();

    owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);

    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
