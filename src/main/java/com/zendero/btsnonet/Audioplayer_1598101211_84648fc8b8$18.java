/*
 * Fallback that shows dialog 2 for one AudioItem without track details: it removes dialog 3, takes
 * title and description from the item, and clears artist, album, year and comment.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101211_84648fc8b8$18 implements Runnable {

	Audioplayer_1598101211_84648fc8b8$18(final Audioplayer_1598101211_84648fc8b8 audioplayer, final AudioItem audioItem) {
		this.this$0 = audioplayer;
		this.val$a = audioItem;
	}
	
	final Audioplayer_1598101211_84648fc8b8 this$0;
	final AudioItem val$a;

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1598101211_84648fc8b8.access$5300(this.this$0);
		// Unlike the track-info listener, access$5500 runs here before the info fields are set,
		// not after trackInfoReady.
		Audioplayer_1598101211_84648fc8b8.access$5500(this.this$0);
		this.this$0.infoTitle = this.val$a.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.val$a.description;
		Audioplayer_1598101211_84648fc8b8.access$5100(this.this$0);
		this.this$0.trackInfoReady = true;
		this.this$0.showDialog(2);
	}
}
