/*
 * Callback for a finished track info request. It closes dialog 3 and the refresh spinner, fills
 * the activity's track info fields from the captured item and the returned info, and then shows
 * dialog 2.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571674$17 implements TrackInfoTask.Callback {
   final Audio571674 activity;
   final AudioItem item;

   Audio571674$17(Audio571674 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onFinished(AudioItem trackInfo, Result result) {
      this.activity.removeDialog(3);
      this.activity.hideRefreshSpinner();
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

      // The shoutcast field is always cleared.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.updateTrackInfoText();
      this.activity.showingTrackInfo = true;
      this.activity.refreshTrackInfo();
      this.activity.showDialog(2);
   }
}
