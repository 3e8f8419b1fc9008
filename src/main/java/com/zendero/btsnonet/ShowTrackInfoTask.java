/*
 * Runnable that removes dialog 3 from the player, fills its track fields from the AudioItem alone
 * with artist, album, genre and comment blanked, and shows dialog 2.
 */
package com.zendero.btsnonet;

final class ShowTrackInfoTask implements Runnable {
	final Audioplayer_1598101200_de5d779090 player;
	final AudioItem item;

	ShowTrackInfoTask(Audioplayer_1598101200_de5d779090 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		player.removeDialog(3);

		Audioplayer_1598101200_de5d779090.resetTrackState(player);

		// Unlike TrackInfoHandler, this calls prepareTrackDialog before the track fields are
		// filled.
		Audioplayer_1598101200_de5d779090.prepareTrackDialog(player);

		// show the dialog with the item's own values only
		player.trackTitle = item.title;
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackGenre = "";
		player.trackComment = "";
		player.trackDescription = item.description;
		Audioplayer_1598101200_de5d779090.updateTrackDetails(player);
		player.trackInfoLoaded = true;
		player.showDialog(2);
	}
}
