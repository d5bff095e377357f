package com.elravia.new_music_Lalgerino2019;

final class Audio571682$16 implements TrackRequest.Listener {

    final Audio571682 this$0;

    final AudioItem item;

    Audio571682$16(Audio571682 audio571682, AudioItem item) {
        this.this$0 = audio571682;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message. All other codes are ignored.
        if ((code == -3 || code == -1)) {
            this$0.errorMessage = message;
        }
    }

    @Override
    public final void onResult(TrackResult result) {
        // Hands the result, with the item it belongs to, back to the outer activity.
        Audio571682.access$3300(this$0, item, result);
    }
}
