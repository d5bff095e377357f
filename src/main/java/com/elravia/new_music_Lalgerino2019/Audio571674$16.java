/*
 * Callback for a track info request. A finished result is shown for the item captured at
 * construction. For the two error codes meaning an unreadable or non-status response, the failing
 * url is stored in the activity's lastBadHtml.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571674$16 implements TrackInfoTask.Callback {
   final Audio571674 activity;
   final AudioItem item;

   Audio571674$16(Audio571674 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onFinished(AudioItem info, Result result) {
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String url, int errorCode) {
      if(errorCode == TrackInfoTask.ERROR_NOT_STATUS || errorCode == TrackInfoTask.ERROR_UNREADABLE) {
         this.activity.lastBadHtml = url;
      }

   }
}
