/*
 * Runnable that shows dialog 2 for one item with only its title and file path, clearing artist,
 * album, genre and lyrics.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101206_45a291dccf$18 implements Runnable {
	Audioplayer_1598101206_45a291dccf$18(Audioplayer_1598101206_45a291dccf parent, AudioItem audioItem) {
		this.this$0 = parent; 
		val$item = audioItem;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void run() {
		// dismiss the pending dialog before showing the track info dialog
		this.this$0.removeDialog(3);

		Audioplayer_1598101206_45a291dccf.access$5300(this.this$0);

		// Unlike Audioplayer_1598101206_45a291dccf$17, this calls access$5500 before the fields
		// are filled and before hasTrackInfo is set.
		Audioplayer_1598101206_45a291dccf.access$5500(this.this$0);

		this.this$0.title = val$item.title;
		this.this$0.artist = "";
		this.this$0.album = "";
		this.this$0.genre = "";
		this.this$0.lyrics = "";

		this.this$0.filePath = val$item.filePath;

		Audioplayer_1598101206_45a291dccf.access$5100(this.this$0);

		this.this$0.hasTrackInfo = true;
		this.this$0.showDialog(2);
	}

	final Audioplayer_1598101206_45a291dccf this$0; 
	final AudioItem val$item;
}
