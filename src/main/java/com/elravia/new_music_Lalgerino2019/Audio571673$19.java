package com.elravia.new_music_Lalgerino2019;

import android.widget.Toast;

final class Audio571673$19 implements Runnable {
  final /* synthetic */ Audio571673 this$0;

  Audio571673$19(Audio571673 audio)
  {
    this.this$0 = audio;
  }


  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG, and dialog 3 is closed before the message shows.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
