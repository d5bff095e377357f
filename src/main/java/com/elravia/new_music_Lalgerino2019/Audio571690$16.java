/*
 * Passes a StreamLoader result for one item to Audio571690.access$3300; on a not-status or
 * unreadable error it stores the url in lastBadHtml, ignoring other codes.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571690$16 implements StreamLoader.ResultCallback {

	final Audio571690 owner;
	final AudioItem item;
	
	Audio571690$16 (Audio571690 w, AudioItem i) {
		owner = w;
		item = i;
	}

	@Override
	public final void onResult (Result html) {
		Audio571690.access$3300(owner, item, html);
	}
	
	@Override
	public final void onError (String url, int errorCode) {
		if (TrackInfoTask.ERROR_NOT_STATUS == errorCode ||
			TrackInfoTask.ERROR_UNREADABLE == errorCode) {
				owner.lastBadHtml = url;
			}			
	}	
}
