/*
 * When track info arrives for one item, fills the outer player's info fields, closes the loading
 * dialog and opens the track-info dialog.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101197_0ec7ca5355$17 implements TrackInfoListener {
	final AudioItem item;
	final Audioplayer_1598101197_0ec7ca5355 outer;

	Audioplayer_1598101197_0ec7ca5355$17(Audioplayer_1598101197_0ec7ca5355 outer, AudioItem audioItem) {
		this.outer = outer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3: loading track info, dialog 2: track info
		outer.removeDialog(3);
		Audioplayer_1598101197_0ec7ca5355.access$5300(outer);
		outer.infoTitle = item.title;
		// A null trackInfo still shows the dialog; artist, album and genre are blanked so values
		// from a previous item don't remain.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1598101197_0ec7ca5355.access$5100(outer);
		// infoAvailable turns true only after every info field has been filled, just before the
		// dialog opens.
		outer.infoAvailable = true;
		Audioplayer_1598101197_0ec7ca5355.access$5500(outer);
		outer.showDialog(2);
	}
}
