/*
 * Shows track info for one item without a lookup result: after removing dialog 3 it sets the title
 * and description from the item, blanks the other fields, marks the info as shown and opens dialog
 * 2.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571684$18 implements Runnable {
    final Audio571684 activity;
    final AudioItem item;

    Audio571684$18(final Audio571684 audio571684, final AudioItem item) {
        super();
        this.activity = audio571684;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio571684.access$5300(this.activity);
        Audio571684.access$5500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio571684.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
