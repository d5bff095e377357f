package com.elravia.new_music_Lalgerino2019;

final class Audio571673$18
  implements Runnable
{
  final /* synthetic */ Audio571673 this$0;
  final /* synthetic */ AudioItem val$item;

  Audio571673$18(Audio571673 audio, AudioItem item)
  {
    this.this$0 = audio;this.val$item = item;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    // Here the panel is refreshed straight after the reset, before the fields and showingTrackInfo
    // are set, unlike the track-info listener.
    this.this$0.updateTrackInfoPanel();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = (this.this$0.trackInfoAlbum = this.this$0.trackInfoYear = "");
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.bindTrackInfoFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
