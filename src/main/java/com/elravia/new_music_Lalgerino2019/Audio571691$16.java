/*
 * Callback that records a failing URL on the activity and shows a fetched result as track info for
 * the captured item.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571691$16
  implements ResultLoader.ResultCallback
{

  Audio571691$16(Audio571691 audio571691_1, AudioItem audioitem1)
  {
    activity = audio571691_1;
    item = audioitem1;
  }

  @Override
  public final void onStatus(String url, int errorCode)
  {
    // Only these two error codes record the URL.
    if(errorCode == TrackInfoTask.ERROR_NOT_STATUS || errorCode == TrackInfoTask.ERROR_UNREADABLE)
      activity.lastBadHtml = url;
  }

  @Override
  public final void onResult(Result _result)
  {
    activity.showTrackInfo(item, _result);
  }

  final Audio571691 activity;
  final AudioItem item;
}
