/*
 * Shows track info for an item that has no lookup data. It clears the activity's fields, keeps
 * only the item's title and description, then binds them and shows a dialog.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571673$18
  implements Runnable
{
  final Audio571673 activity;
  final AudioItem item;

  Audio571673$18(Audio571673 audio, AudioItem item)
  {
    this.activity = audio;this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    // Unlike Audio571673$17, this refreshes the panel before the new fields are set.
    this.activity.updateTrackInfoPanel();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = (this.activity.trackInfoAlbum = this.activity.trackInfoYear = "");
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.bindTrackInfoFields();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
