/*
 * Passes the result of a track-info lookup to the activity, which shows it for the stored item.
 * For two error codes, the failing URL is also recorded.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571673$16 implements ResultCallbacks.ResultCallback {
  final Audio571673 activity;
  final AudioItem item;

  Audio571673$16(Audio571673 audio, AudioItem item)
  {
    this.activity = audio;this.item = item;
  }

  @Override
  public final void onResult(Result result) {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Any other error code leaves lastBadHtml unchanged.
    if ((errorCode == TrackInfoTask.ERROR_NOT_STATUS) || (errorCode == TrackInfoTask.ERROR_UNREADABLE))
      this.activity.lastBadHtml = url;
  }
}
