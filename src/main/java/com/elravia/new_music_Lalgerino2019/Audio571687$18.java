/*
 * Runnable that closes dialog 3 and the spinner, then shows dialog 2 with only the stored
 * AudioItem's title and description and with artist, album, year and the shoutcast field blanked.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571687$18
        implements Runnable
{
    final Audio571687 audio571687;
    final AudioItem audioItem;

    Audio571687$18(Audio571687 audio571687, AudioItem audioItem)
    {
        this.audio571687 = audio571687;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        audio571687.removeDialog(3);
        audio571687.hideRefreshSpinner();
        // Here refreshTrackInfo runs before the fields are set and before showingTrackInfo becomes
        // true.
        audio571687.refreshTrackInfo();
        audio571687.trackInfoTitle = audioItem.title;
        audio571687.trackInfoArtist = "";
        audio571687.trackInfoAlbum = "";
        audio571687.trackInfoYear = "";
        audio571687.trackInfoShoutcast = "";
        audio571687.trackInfoDescription = audioItem.description;
        audio571687.updateTrackInfoText();
        audio571687.showingTrackInfo = true;
        audio571687.showDialog(2);
    }
}
