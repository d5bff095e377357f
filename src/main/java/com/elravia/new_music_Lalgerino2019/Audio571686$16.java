/*
 * Callback tied to one activity and audio item: a result goes to showTrackInfo, while either of
 * the two listed error codes stores the failing url in lastBadHtml; any other error is ignored.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571686$16
implements ResultCallbacks.ResultCallback
{
	final Audio571686 activity;
	final AudioItem item;

	Audio571686$16(Audio571686 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(Result result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		if ((errorCode == TrackInfoTask.ERROR_NOT_STATUS) || (errorCode == TrackInfoTask.ERROR_UNREADABLE)) {
			activity.lastBadHtml = url;
		}
	}
}
