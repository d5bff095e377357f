/*
 * Passes a track-info result for one item to Audio571692's showTrackInfo. It records the URL in
 * lastBadHtml when the error is ERROR_NOT_STATUS or ERROR_UNREADABLE, and ignores other error
 * codes.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571692$16 implements ResultCallbacks.ResultCallback
{
    Audio571692$16(Audio571692 audio, AudioItem audioItem)
    {
        super();
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        if (errorCode == TrackInfoTask.ERROR_NOT_STATUS || errorCode == TrackInfoTask.ERROR_UNREADABLE)
          audio.lastBadHtml = url;
    }

    @Override
    public final void onResult(Result result)
    {
        audio.showTrackInfo(audioItem, result);
    }

    final AudioItem audioItem;
    final Audio571692 audio;
}
