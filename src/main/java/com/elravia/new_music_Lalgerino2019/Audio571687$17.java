/*
 * TrackInfoTask callback that closes dialog 3 and the refresh spinner, fills the track-info fields
 * of audio571687 and opens dialog 2. Title and description always come from the stored AudioItem,
 * while artist, album and year come from the fetched item, or are blanked when it is null.
 */
package com.elravia.new_music_Lalgerino2019;

final class Audio571687$17
        implements TrackInfoTask.Callback
{
    final Audio571687 audio571687;
    final AudioItem audioItem;

    Audio571687$17(Audio571687 audio571687, AudioItem audioItem)
    {
        this.audio571687 = audio571687;
        this.audioItem = audioItem;
    }

    @Override
    public final void onFinished(AudioItem trackInfo, Result result)
    {
        audio571687.removeDialog(3);
        audio571687.hideRefreshSpinner();
        audio571687.trackInfoTitle = audioItem.title;
        if (trackInfo != null)
        {
            audio571687.trackInfoArtist = trackInfo.artist;
            audio571687.trackInfoAlbum = trackInfo.album;
            audio571687.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio571687.trackInfoArtist = "";
            audio571687.trackInfoAlbum = "";
            audio571687.trackInfoYear = "";
        }
        audio571687.trackInfoShoutcast = "";
        audio571687.trackInfoDescription = audioItem.description;
        // The text is rebuilt only after every field is set and before the dialog opens.
        audio571687.updateTrackInfoText();
        audio571687.showingTrackInfo = true;
        audio571687.refreshTrackInfo();
        audio571687.showDialog(2);
    }
}
