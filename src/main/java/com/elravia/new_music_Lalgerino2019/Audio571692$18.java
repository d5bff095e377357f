/*
 * Shows the track-info dialog using only the item's title and description, with every other info
 * field empty.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571692$18 implements Runnable
{
    Audio571692$18(Audio571692 audio, AudioItem audioItem)
    {
        super();
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // In this version prepareTrackInfoDialog runs before the fields are set, whereas the
        // listener version calls it after bindTrackInfo.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.bindTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final AudioItem audioItem;
    final Audio571692 audio;
}
