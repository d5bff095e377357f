/*
 * Track-info callback bound to one activity and item: a finished lookup is shown for the stored
 * item with the task's result, and the two listed error codes record the failing URL on the
 * activity.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571669$16
implements TrackInfoTask.Callback {
    final Audio571669 activity;
    final AudioItem item;

    Audio571669$16(Audio571669 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onFinished(AudioItem info, Result result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == TrackInfoTask.ERROR_NOT_STATUS || errorCode == TrackInfoTask.ERROR_UNREADABLE) {
            this.activity.lastBadHtml = url;
        }
    }
}
