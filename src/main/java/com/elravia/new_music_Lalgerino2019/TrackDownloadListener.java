/*
 * Passes a finished download for one AudioItem to Audio571678.showTrackInfo; an error changes
 * nothing on screen.
 */
package com.elravia.new_music_Lalgerino2019;

final class TrackDownloadListener implements DownloadTask.Listener {

    final Audio571678 audio;
    final AudioItem item;

    TrackDownloadListener(final Audio571678 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(Result result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String badHtml, int code) {
        // only these two codes keep the returned text
        if (  (code == TrackInfoTask.ERROR_NOT_STATUS)
           || (code == TrackInfoTask.ERROR_UNREADABLE)) {
            audio.lastBadHtml = badHtml;
        }
    }

}
