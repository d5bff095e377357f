package com.elravia.new_music_Lalgerino2019;

final class Audio571674$16 implements ResultCallbacks.ResultCallback {
   final Audio571674 activity;
   final AudioItem item;

   Audio571674$16(Audio571674 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(Result result) {
      // Forwards the result together with the item this callback was created for.
      Audio571674.access$3300(this.activity, this.item, result);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only codes -3 and -1 keep the HTML; other errors are dropped.
      if(errorCode == -3 || errorCode == -1) {
         this.activity.lastBadHtml = html;
      }

   }
}
