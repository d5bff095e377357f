/*
 * Fills the activity's track-info fields when a lookup finishes. The title and description come
 * from the item, and the artist, album and year come from the lookup. It then binds the fields,
 * refreshes the panel and shows a dialog.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571673$17 implements TrackInfoListener {
  final Audio571673 activity;
  final AudioItem item;

  Audio571673$17(Audio571673 audio, AudioItem item)
  {
    this.activity = audio;this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      // With no lookup data, a single chained assignment sets artist, album and year to the empty
      // string.
      this.activity.trackInfoArtist = (this.activity.trackInfoAlbum = this.activity.trackInfoYear = "");
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.bindTrackInfoFields();
    this.activity.showingTrackInfo = true;
    this.activity.updateTrackInfoPanel();
    this.activity.showDialog(2);
  }
}
