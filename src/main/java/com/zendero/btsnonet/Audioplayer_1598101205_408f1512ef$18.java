/*
 * Fills this$0's info fields from the item's title and description only, blanks artist, album,
 * year and genre, then shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101205_408f1512ef$18
													   implements Runnable {
	final Audioplayer_1598101205_408f1512ef
					   this$0;
	final AudioItem
									   val$item;
	Audioplayer_1598101205_408f1512ef$18(
			   Audioplayer_1598101205_408f1512ef this$0,
			   AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1598101205_408f1512ef.access$5300(this$0);
		// Unlike onInfoLoaded, this calls access$5500 before the fields are set.
		Audioplayer_1598101205_408f1512ef.access$5500(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoGenre = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1598101205_408f1512ef.access$5100(this$0);
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
