/*
 * Forwards a fetch result for one playlist item to the activity through access$3300, and on an
 * error keeps the failing url in lastBadHtml.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571679$16 implements ResultFetcher.ResultCallback
{
  final Audio571679 activity;
  final AudioItem val$playlistItem;

  Audio571679$16(Audio571679 that, AudioItem item)
  {
    activity = that;
    val$playlistItem = item;
  }

  @Override
  public final void onResult(Result result)
  {
    Audio571679.access$3300(activity, val$playlistItem, result);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // the text is kept only for error codes -3 and -1
    if ((errorCode == TrackInfoTask.ERROR_NOT_STATUS) || (errorCode == TrackInfoTask.ERROR_UNREADABLE))
    {
      // Other codes leave any earlier lastBadHtml in place.
      activity.lastBadHtml = url;
    }
  }
}
