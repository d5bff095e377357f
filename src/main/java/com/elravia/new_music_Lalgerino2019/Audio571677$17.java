/*
 * Fills the owner's track-info fields from the returned info, with blank artist, album and year
 * when it is null. It takes the title and description from the captured item, then closes dialog 3
 * and opens dialog 2.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571677$17 implements TrackInfoListener {
  final Audio571677 owner;

  final AudioItem item;


  Audio571677$17(Audio571677 audio, AudioItem audioitem) {
    super();

    owner = audio;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    owner.removeDialog(3);

    owner.resetTrackInfo();

    owner.trackInfoTitle = item.title;

    if (trackinfo != null) {
      owner.trackInfoArtist = trackinfo.artist;
      owner.trackInfoAlbum = trackinfo.album;
      owner.trackInfoYear = trackinfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.updateTrackInfoView();

    owner.showingTrackInfo = true;
    owner.refreshTrackInfoLayout(); 

    owner.showDialog(2);
  }
}
