package com.elravia.new_music_Lalgerino2019;

final class Audio571674$17 implements TrackInfoListener {
   final Audio571674 activity;
   final AudioItem item;

   Audio571674$17(Audio571674 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown at the end.
      this.activity.removeDialog(3);
      Audio571674.access$5300(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // The Shoutcast field is cleared whether or not track info arrived.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio571674.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      Audio571674.access$5500(this.activity);
      this.activity.showDialog(2);
   }
}
