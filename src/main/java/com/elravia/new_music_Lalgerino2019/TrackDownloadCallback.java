/*
 * Callback for a track lookup that passes each result with its item to showTrackInfo, and keeps
 * the raw HTML of the response in lastBadHtml.
 */
package com.elravia.new_music_Lalgerino2019;

final class TrackDownloadCallback implements ResultCallback {
    private final Audio571675 audio;
    private final AudioItem item;

    TrackDownloadCallback(Audio571675 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(Result r) {
        audio.showTrackInfo(item, r);
    }

    @Override
    public final void onResponse(String html, int status) {
        // Only the two TrackInfoTask error statuses store the HTML; any other status leaves
        // lastBadHtml unchanged.
        if (status == TrackInfoTask.ERROR_NOT_STATUS || status == TrackInfoTask.ERROR_UNREADABLE) {
            audio.lastBadHtml = html;
        }
    }
}
