/*
 * Fills the track-info fields of Audio571692 from the item and the looked-up info, then removes
 * dialog 3, binds and prepares the dialog, and shows dialog 2.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571692$17 implements TrackInfoListener
{
    Audio571692$17(Audio571692 audio, AudioItem audioItem)
    {
        super();
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = audioItem.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The item's own title and description are always used, whatever the lookup returned.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.bindTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final AudioItem audioItem;
    final Audio571692 audio;
}
