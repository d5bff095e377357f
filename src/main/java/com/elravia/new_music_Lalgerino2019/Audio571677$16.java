/*
 * Sends a track lookup's result to the owner's showTrackInfo for the captured item, and stores the
 * URL in lastBadHtml when the status code is one of two error values.
 */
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
  public final void onStatus(String url, int errorCode) {
    if (errorCode == TrackInfoTask.ERROR_NOT_STATUS || errorCode == TrackInfoTask.ERROR_UNREADABLE) {
      owner.lastBadHtml = url;
    }
  }
}
