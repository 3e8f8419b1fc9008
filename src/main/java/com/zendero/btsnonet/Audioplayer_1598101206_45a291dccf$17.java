/*
 * Fills the parent's track fields for one item from the received TrackInfo, using empty strings
 * when it is null, then shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101206_45a291dccf$17 implements TrackInfoListener {
	
	Audioplayer_1598101206_45a291dccf$17(Audioplayer_1598101206_45a291dccf parent, AudioItem audioItem) {
		this.this$0 = parent; 
		val$item = audioItem;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dismiss the pending dialog before showing the track info dialog
		this.this$0.removeDialog(3);

		Audioplayer_1598101206_45a291dccf.access$5300(this.this$0);

		// The title always comes from the item, never from trackInfo.
		this.this$0.title = val$item.title;

		if (trackInfo != null) {
			this.this$0.artist = trackInfo.artist;
			this.this$0.album = trackInfo.album;
			this.this$0.genre = trackInfo.genre;
		} else {
			this.this$0.artist = "";
			this.this$0.album = "";
			this.this$0.genre = "";
		}

		// Lyrics are always cleared, whether or not track info arrived.
		this.this$0.lyrics = "";
		this.this$0.filePath = val$item.filePath;

		Audioplayer_1598101206_45a291dccf.access$5100(this.this$0);

		// hasTrackInfo is set true even when trackInfo was null.
		this.this$0.hasTrackInfo = true;

		Audioplayer_1598101206_45a291dccf.access$5500(this.this$0);

		this.this$0.showDialog(2);
	}

	final Audioplayer_1598101206_45a291dccf this$0; 
	final AudioItem val$item;
}
