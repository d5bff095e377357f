/*
 * Callback that hands a result for one AudioItem back to its Audio571688 activity through
 * access$3300; on a TrackInfoTask ERROR_NOT_STATUS or ERROR_UNREADABLE error it records the url in
 * lastBadHtml, and it ignores other error codes.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571688$16 implements ResultCallbacks.ResultCallback {
    
    final Audio571688 activity;
    
    final AudioItem item;

    Audio571688$16(Audio571688 audio571688, AudioItem audioitem){
        activity = audio571688;
        item = audioitem;
    }

    @Override
    public final void onResult(Result result)
    {
        Audio571688.access$3300(activity, item, result);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        if (errorCode == TrackInfoTask.ERROR_NOT_STATUS || errorCode == TrackInfoTask.ERROR_UNREADABLE)
            activity.lastBadHtml = url;
    }
}
