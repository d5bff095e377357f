package com.elravia.new_music_Lalgerino2019;

final class Audio571685$17 implements TrackInfoListener {
	final Audio571685 this$0;
    final AudioItem val$item;
	
	Audio571685$17(final Audio571685 this$, final AudioItem item) {
		this.this$0=this$;
        this.val$item=item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo mTrackInfo) {
		this.this$0.removeDialog(3);
		Audio571685.access$5300(this.this$0);
		this.this$0.trackTitle = this.val$item.title;
		// Without track info, artist, album and year are emptied so values from an earlier track
		// are not shown.
		if (mTrackInfo != null) {
			this.this$0.trackArtist = mTrackInfo.artist;
			this.this$0.trackAlbum = mTrackInfo.album;
			this.this$0.trackYear = mTrackInfo.year;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$item.description;
		Audio571685.access$5100(this.this$0);
		// Set before showDialog(2) opens the dialog.
		this.this$0.showingTrackInfo = true;
		Audio571685.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
	
}
