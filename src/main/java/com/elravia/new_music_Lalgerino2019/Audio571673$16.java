package com.elravia.new_music_Lalgerino2019;

final class Audio571673$16 implements ResultCallbacks.ResultCallback {
  final /* synthetic */ Audio571673 this$0;
  final /* synthetic */ AudioItem val$item;

  Audio571673$16(Audio571673 audio, AudioItem item)
  {
    this.this$0 = audio;this.val$item = item;
  }

  @Override
  public final void onResult(Result result) {
    this.this$0.showTrackInfo(this.val$item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep the message in lastBadHtml; any other error code is dropped.
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = message;
  }
}
