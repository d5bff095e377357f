package com.elravia.new_music_Lalgerino2019;

final class Audio571673$17 implements TrackInfoListener {
  final /* synthetic */ Audio571673 this$0;
  final /* synthetic */ AudioItem val$item1;

  Audio571673$17(Audio571673 audio, AudioItem item)
  {
    this.this$0 = audio;this.val$item1 = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed first, and resetTrackInfo clears the previous track's values before the
    // new ones are assigned.
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.trackInfoTitle = this.val$item1.title;
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    } else {
      // A null trackInfo leaves artist, album and year empty, while title and description still
      // come from the item.
      this.this$0.trackInfoArtist = (this.this$0.trackInfoAlbum = this.this$0.trackInfoYear = "");
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item1.description;
    this.this$0.bindTrackInfoFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.updateTrackInfoPanel();
    this.this$0.showDialog(2);
  }
}
