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
    public final void onError(String bodyText, int statusCode)
    {
        // Only status codes -3 and -1 keep the body text; other errors are dropped.
        if (statusCode == TrackInfoTask.ERROR_NOT_STATUS || statusCode == TrackInfoTask.ERROR_UNREADABLE)
          audio.lastBadHtml = bodyText;
    }

    @Override
    public final void onResult(Result result)
    {
        audio.showTrackInfo(audioItem, result);
    }

    final AudioItem audioItem;
    final Audio571692 audio;
}
