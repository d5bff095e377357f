/*
 * TrackInfoTask callback: on success it hands the stored AudioItem and the result to
 * audio571687.showTrackInfo, and on either of two read error codes it records the failing URL in
 * lastBadHtml.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571687$16
        implements TrackInfoTask.Callback {
    final Audio571687 audio571687;
    final AudioItem audioItem;

    Audio571687$16(Audio571687 audio571687, AudioItem audioItem) {
        this.audio571687 = audio571687;
        this.audioItem = audioItem;
    }

    @Override
    public final void onFinished(AudioItem info, Result result) {

        audio571687.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // All other error codes are ignored.
        if ((errorCode == TrackInfoTask.ERROR_NOT_STATUS) || (errorCode == TrackInfoTask.ERROR_UNREADABLE)) {
            audio571687.lastBadHtml = url;
        }
    }
}
