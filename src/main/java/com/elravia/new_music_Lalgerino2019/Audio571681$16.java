/*
 * Track-info callback bound to one activity and one AudioItem. onFinished shows the stored item
 * with the result and ignores the info argument. onError keeps the URL in lastBadHtml, but only
 * for ERROR_NOT_STATUS and ERROR_UNREADABLE.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571681$16 implements TrackInfoTask.Callback {
    final AudioItem item;
    final Audio571681 activity;

    Audio571681$16(Audio571681 audio571681, AudioItem audioItem) {
        this.activity = audio571681;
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
