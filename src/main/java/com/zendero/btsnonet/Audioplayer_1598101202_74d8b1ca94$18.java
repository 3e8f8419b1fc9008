/*
 * Runnable bound to one AudioItem that updates the owner the same way the track-info callback
 * does, but with no info: title and path come from the item and the other fields are left blank.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101202_74d8b1ca94$18 implements Runnable {

	final Audioplayer_1598101202_74d8b1ca94 this$0;

	final AudioItem item;

	Audioplayer_1598101202_74d8b1ca94$18(Audioplayer_1598101202_74d8b1ca94 audioService,AudioItem audioitem) {
		super();
		this$0 = audioService;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1598101202_74d8b1ca94.access$5300(this$0);
		// Here access$5500 runs before the track fields are set; the track-info callback calls it
		// only after trackInfoReady is set.
		Audioplayer_1598101202_74d8b1ca94.access$5500(this$0);
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackPath = item.path;
		Audioplayer_1598101202_74d8b1ca94.access$5100(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
