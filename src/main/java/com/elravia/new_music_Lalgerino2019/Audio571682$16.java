/*
 * Track info callback for one item: it records the URL as bad only for the not-status and
 * unreadable error codes, and on finish it passes the item and result to the activity to show.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571682$16 implements TrackInfoTask.Callback {

    final Audio571682 activity;

    final AudioItem item;

    Audio571682$16(Audio571682 audio571682, AudioItem item) {
        this.activity = audio571682;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        if ((errorCode == TrackInfoTask.ERROR_NOT_STATUS || errorCode == TrackInfoTask.ERROR_UNREADABLE)) {
            activity.badUrl = url;
        }
    }

    @Override
    public final void onFinished(AudioItem info, Result result) {
        activity.showTrackInfo(item, result);
    }
}
