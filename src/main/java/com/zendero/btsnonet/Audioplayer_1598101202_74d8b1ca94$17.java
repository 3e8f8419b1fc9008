/*
 * Track-info callback bound to one AudioItem. It removes dialog 3 and sets the owner's track
 * fields, taking title and path from the item and artist, album and genre from the info. It then
 * marks trackInfoReady and shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101202_74d8b1ca94$17 implements TrackInfoListener {

	final Audioplayer_1598101202_74d8b1ca94 this$0;

	final AudioItem item;

	Audioplayer_1598101202_74d8b1ca94$17( Audioplayer_1598101202_74d8b1ca94 audioService, AudioItem audioitem) {
		super();
		this$0 = audioService;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audioplayer_1598101202_74d8b1ca94.access$5300(this$0);
		this$0.trackTitle = item.title;
		// Null info still completes the update with blank fields, so dialog 2 is shown either way.
		if (trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackGenre = trackinfo.genre;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackPath = item.path;
		Audioplayer_1598101202_74d8b1ca94.access$5100(this$0);
		this$0.trackInfoReady = true;
		Audioplayer_1598101202_74d8b1ca94.access$5500(this$0);
		this$0.showDialog(2);
	}
}
