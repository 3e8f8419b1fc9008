/*
 * Fills the player's info fields for one item from its track info, then removes dialog 3 and shows
 * dialog 2. Title and description always come from the item; artist, album and year come from the
 * track info, or are blank when it is null.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101199_08cb5549f5$17 implements TrackInfoListener {
	final Audioplayer_1598101199_08cb5549f5 audioplayer;
	final AudioItem item;

	Audioplayer_1598101199_08cb5549f5$17( final Audioplayer_1598101199_08cb5549f5 audioplayer, final AudioItem item ) {
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( final TrackInfo trackInfo ) {
		audioplayer.removeDialog( 3 );
		audioplayer.clearMediaPlayerError();
		audioplayer.infoTitle = item.title;
		if ( trackInfo != null ) {
			audioplayer.infoArtist = trackInfo.artist;
			audioplayer.infoAlbum = trackInfo.album;
			audioplayer.infoYear = trackInfo.year;
		} else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoYear = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoDescription = item.description;
		// All fields are set first, so updateInfoFields and configureSlide run with the new values
		// before the dialog is shown.
		audioplayer.updateInfoFields();
		audioplayer.infoDialogShown = true;
		audioplayer.configureSlide();
		audioplayer.showDialog( 2 );
	}
}
