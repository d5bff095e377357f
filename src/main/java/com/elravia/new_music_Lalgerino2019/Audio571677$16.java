package com.elravia.new_music_Lalgerino2019;

final class Audio571677$16 implements TrackLookup.Callback {
  final Audio571677 owner;

  final AudioItem item;


  Audio571677$16(Audio571677 audio, AudioItem audioitem) {
    super();

    owner = audio;
    item = audioitem;
  }

  @Override
  public final void onResult(Result r) {
    owner.showTrackInfo(item, r);
  }

  @Override
  public final void onStatus(String s, int i) {
    // Only status codes -3 and -1 store the string. All other codes are ignored.
    if (i == TrackInfoTask.ERROR_NOT_STATUS || i == TrackInfoTask.ERROR_UNREADABLE) {
      owner.lastBadHtml = s;
    }
  }
}
