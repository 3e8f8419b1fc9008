/*
 * Fills this$0's track-info fields once info for val$item arrives, then removes dialog 3 and shows
 * dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101205_408f1512ef$17
				  implements TrackInfoListener {
	final Audioplayer_1598101205_408f1512ef
					   this$0;
	final AudioItem
									   val$item;
	Audioplayer_1598101205_408f1512ef$17(
			   Audioplayer_1598101205_408f1512ef this$0,
			   AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audioplayer_1598101205_408f1512ef.access$5300(this$0);
		this$0.infoTitle = val$item.title;

		// A null trackInfo blanks artist, album and year instead of keeping earlier values. Title
		// and description always come from the item, and genre is always cleared.
		if (trackInfo != null) {
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoYear = trackInfo.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}

		this$0.infoGenre = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1598101205_408f1512ef.access$5100(this$0);
		this$0.trackInfoShown = true;
		Audioplayer_1598101205_408f1512ef.access$5500(this$0);
		this$0.showDialog(2);
	}
}
