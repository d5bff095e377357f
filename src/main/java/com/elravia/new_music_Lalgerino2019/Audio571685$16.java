/*
 * Callback bound to an activity and an item: errors with either of two codes record the failing
 * url on the activity, and each result goes with the item to access$3300.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571685$16 implements ResultCallbacks.ResultCallback{
	final Audio571685 activity;
    final AudioItem item;
	
	Audio571685$16(final Audio571685 this$, final AudioItem item) {
		this.activity=this$;
        this.item=item;
	}
    
	@Override
	public final void onError(final String url, final int errorCode) {
		// Any other error code is ignored, so lastBadHtml keeps its earlier value.
		if (errorCode == TrackInfoTask.ERROR_NOT_STATUS || errorCode == TrackInfoTask.ERROR_UNREADABLE) {
			this.activity.lastBadHtml = url;
		}
	}
    @Override
	public final void onResult(final Result result) {
		Audio571685.access$3300(this.activity, this.item, result);
	}
	
}
