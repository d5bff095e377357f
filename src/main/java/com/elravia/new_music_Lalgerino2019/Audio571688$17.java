package com.elravia.new_music_Lalgerino2019;

final class Audio571688$17 implements TrackInfoListener {

    final Audio571688 this$0;
    final AudioItem item;

    Audio571688$17(Audio571688 audio571688, AudioItem audioitem)
    {
        this$0 = audio571688;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio571688.access$5300(this$0);
        this$0.trackInfoTitle = item.title;
        // Without track info, artist, album and year are cleared to empty, so values from an
        // earlier track are not shown.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, and the description always comes from the item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio571688.access$5100(this$0);
        // Set before showDialog(2) so the flag is already true when the dialog is created.
        this$0.showingTrackInfo = true;
        Audio571688.access$5500(this$0);
        this$0.showDialog(2);
    }
}
