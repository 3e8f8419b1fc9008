/*
 * Runnable that shows the info dialog for an item without track metadata: it clears the player
 * error, takes title and description from the item, blanks the other info fields, removes dialog 3
 * and shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101199_08cb5549f5$18 implements Runnable {
	final Audioplayer_1598101199_08cb5549f5 audioplayer;
	final AudioItem item;

	Audioplayer_1598101199_08cb5549f5$18( final Audioplayer_1598101199_08cb5549f5 audioplayer, final AudioItem item ) {
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog( 3 );
		audioplayer.clearMediaPlayerError();
		// configureSlide runs here before the fields are set, whereas the track-info listener
		// calls it after updateInfoFields.
		audioplayer.configureSlide();
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoComment = "";
		audioplayer.infoDescription = item.description;
		audioplayer.updateInfoFields();
		audioplayer.infoDialogShown = true;
		audioplayer.showDialog( 2 );
	}
}
