/*
 * Runnable that swaps the loading dialog for the track-info dialog for one item, filling only its
 * title and description and leaving no artist, album or genre.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101197_0ec7ca5355$18 implements Runnable {
	final AudioItem item;
	final Audioplayer_1598101197_0ec7ca5355 outer;

	Audioplayer_1598101197_0ec7ca5355$18(Audioplayer_1598101197_0ec7ca5355 outer, AudioItem audioItem) {
		this.outer = outer;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3: loading track info, dialog 2: track info
		outer.removeDialog(3);
		Audioplayer_1598101197_0ec7ca5355.access$5300(outer);
		Audioplayer_1598101197_0ec7ca5355.access$5500(outer);
		outer.infoTitle = item.title;
		// These are cleared explicitly because otherwise the fields would still hold values from a
		// previously shown item.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1598101197_0ec7ca5355.access$5100(outer);
		outer.infoAvailable = true;
		outer.showDialog(2);
	}
}
