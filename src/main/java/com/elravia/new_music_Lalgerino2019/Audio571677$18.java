/*
 * Shows the track-info dialog without looked-up details. It closes dialog 3, clears the artist,
 * album, year and shoutcast fields, keeps the item's title and description, then opens dialog 2.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571677$18 implements Runnable {
  final Audio571677 owner;


  final AudioItem item;


  Audio571677$18(Audio571677 audio, AudioItem audioitem)  {
    super();

    owner = audio;

    item = audioitem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);

    owner.resetTrackInfo(); 
    owner.refreshTrackInfoLayout();

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.updateTrackInfoView();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

}
