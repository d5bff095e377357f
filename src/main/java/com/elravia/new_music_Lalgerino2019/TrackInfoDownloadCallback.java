/*
 * Relays a track-info download to an Audio571671 screen. A result is shown for the captured item,
 * and the returned HTML of certain failed responses is kept in lastBadHtml.
 */
package com.elravia.new_music_Lalgerino2019;

final class TrackInfoDownloadCallback implements ResultCallback
{
	final Audio571671 audio;
	final AudioItem item;
	TrackInfoDownloadCallback(final Audio571671 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onResult(final Result result)
	{
		audio.showTrackInfo(item, result);
	}
	@Override
	public final void onError(final String html, final int errorCode)
	{
		// Only these error codes keep the returned page.
		if (errorCode == TrackInfoTask.ERROR_NOT_STATUS || errorCode == TrackInfoTask.ERROR_UNREADABLE)
		{
			audio.lastBadHtml = html;
		}
	}
}
