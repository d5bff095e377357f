package com.elravia.new_music_Lalgerino2019;

/**
 * Shows the same dialog with only the item's title and description; every other track field is
 * emptied.
 */
final class Audio571685$18 implements Runnable {
	final Audio571685 this$0;
    final AudioItem val$item;
	
	Audio571685$18(final Audio571685 this$, final AudioItem item) {
		this.this$0=this$;
        this.val$item=item;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio571685.access$5300(this.this$0);
		Audio571685.access$5500(this.this$0);
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$item.description;
		Audio571685.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
	
}
