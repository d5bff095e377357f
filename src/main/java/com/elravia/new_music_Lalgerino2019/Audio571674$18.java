/*
 * Runnable that shows dialog 2 with only the item's title and description. It first closes dialog
 * 3 and the spinner and blanks the artist, album, year and shoutcast fields.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571674$18 implements Runnable {
   final Audio571674 activity;
   final AudioItem item;

   Audio571674$18(Audio571674 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.hideRefreshSpinner();
      this.activity.refreshTrackInfo();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.updateTrackInfoText();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
