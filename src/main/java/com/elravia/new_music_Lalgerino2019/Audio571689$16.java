/*
 * Receives the result of a TrackInfoRequest for one AudioItem and passes it, with that item, to
 * the owning Audio571689 through access$3300. On error it stores the failing URL in the owner's
 * lastBadHtml only for ERROR_NOT_STATUS and ERROR_UNREADABLE, and drops other codes.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571689$16 implements TrackInfoRequest.TrackInfoResultCallback {
	final Audio571689 owner;
	final AudioItem val$audioItem;

	Audio571689$16(final Audio571689 audio571689, final AudioItem val$audioItem) {
		this.owner = audio571689;
		this.val$audioItem = val$audioItem;
	}

	@Override
	public final void onResult(final Result result) {
		Audio571689.access$3300(this.owner, this.val$audioItem, result);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		if (errorCode == TrackInfoTask.ERROR_NOT_STATUS || errorCode == TrackInfoTask.ERROR_UNREADABLE) {
			this.owner.lastBadHtml = url;
		}
	}
}
