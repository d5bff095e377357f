/*
 * Result callback that hands a fetched result for its item to showTrackInfo on the outer screen.
 */
package com.elravia.new_music_Lalgerino2019;

final class TrackInfoResultCallback implements ResultFetcher.ResultCallback {

    final Audio571670 outer;

    TrackInfoResultCallback(Audio571670 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    private final AudioItem item;

    @Override
    public final void onError(final String url, final int statusCode) {
        // Only these two failure codes record the URL in lastBadHtml; other errors are ignored.
        if (statusCode == TrackInfoTask.ERROR_NOT_STATUS || statusCode == TrackInfoTask.ERROR_UNREADABLE) {
            outer.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(final Result result) {
        outer.showTrackInfo(item, result);
    }
}
