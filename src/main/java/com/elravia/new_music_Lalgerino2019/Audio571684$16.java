/*
 * Passes a download result for one audio item to Audio571684.access$3300, and stores on the
 * activity the URL of a failed status check.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571684$16 implements RemoteInfoTask.DownloadListener {
    final Audio571684 activity;
    final AudioItem item;

    Audio571684$16(final Audio571684 audio571684, final AudioItem item) {
        super();
        this.activity = audio571684;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        Audio571684.access$3300(this.activity, this.item, result);
    }

    @Override
    public final void onStatus(final String url, final int errorCode) {
        // Only these two error codes store the URL in lastBadHtml; any other code is ignored.
        if (errorCode == TrackInfoTask.ERROR_NOT_STATUS || errorCode == TrackInfoTask.ERROR_UNREADABLE) {
            this.activity.lastBadHtml = url;
        }
    }
}
