/*
 * Callback bound to an Audio571672 and an AudioItem: results go to Audio571672.access$3300 with
 * the item, and two kinds of failure record the failing URL.
 */
package com.elravia.new_music_Lalgerino2019;

// anonymous class implementing ResultCallback
final class Audio571672$16 implements ResultCallbacks.ResultCallback
{
	final Audio571672 activity;
	final AudioItem item;

	@Override
	public final void onResult(Result result)
	{
		Audio571672.access$3300(activity, item, result);
	}

	@Override
	public final void onFailure(String url, int errorCode)
	{
		// Only ERROR_NOT_STATUS and ERROR_UNREADABLE store the URL in lastBadHtml; any other error
		// code is ignored.
		if (errorCode == TrackInfoTask.ERROR_NOT_STATUS || errorCode == TrackInfoTask.ERROR_UNREADABLE)
			activity.lastBadHtml = url;
	}

	Audio571672$16(Audio571672 audio571672, AudioItem audioitem)
	{
		activity = audio571672;
		item = audioitem;
	}
}
