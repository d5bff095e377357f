/*
 * Callback that hands a fetched track result to the activity for display, and records the URL in
 * lastBadHtml when the error is ERROR_NOT_STATUS or ERROR_UNREADABLE.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571680$16 implements ResultCallbacks.ResultCallback
{
    final Audio571680 activity;
    final AudioItem item;

    Audio571680$16(Audio571680 audioactivity, AudioItem audioitem)
    {
        activity = audioactivity;
        item = audioitem;
    }

    @Override
    public final void onResult(Result trackinfo)
    {
        activity.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onResponse(String url, int errorCode)
    {
        // Any other error code leaves lastBadHtml unchanged.
        if (errorCode == TrackInfoTask.ERROR_NOT_STATUS || errorCode == TrackInfoTask.ERROR_UNREADABLE)
            activity.lastBadHtml = url;
    }
}
