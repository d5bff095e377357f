package com.elravia.new_music_Lalgerino2019;

final class Audio571687$16
        implements HtmlFetcher.Callback {
    final Audio571687 audio571687;
    final AudioItem audioItem;

    Audio571687$16(Audio571687 audio571687, AudioItem audioItem) {
        this.audio571687 = audio571687;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(Result result) {

        Audio571687.access$3300(audio571687, audioItem, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only messages with codes -3 and -1 are kept in lastBadHtml. Other codes are ignored.
        if ((code == -3) || (code == -1)) {
            // Replaces any earlier value. Only the latest matching message is kept.
            audio571687.lastBadHtml = message;
        }
    }
}
