package com.elravia.new_music_Lalgerino2019;

final class Audio571688$18 implements Runnable {

    final Audio571688 this$0;
    final AudioItem item;

    Audio571688$18(Audio571688 audio571688, AudioItem audioitem)
    {
        this$0 = audio571688;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio571688.access$5300(this$0);
        Audio571688.access$5500(this$0);
        // Shows the same dialog with only the item's title and description. All other fields are
        // emptied.
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio571688.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
