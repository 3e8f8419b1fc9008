package com.zendero.btsnonet;

/**
 * Listener that, once track info arrives, removes dialog 3 and fills the player's track fields
 * from the AudioItem and the received info, then shows dialog 2.
 */
final class TrackInfoHandler implements TrackInfoListener {
	final Audioplayer_1598101200_de5d779090 player;
	final AudioItem item;

	TrackInfoHandler(Audioplayer_1598101200_de5d779090 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(3);

		Audioplayer_1598101200_de5d779090.resetTrackState(player);
		// transfer the values to the player's fields before the dialog is shown
		player.trackTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and genre blank.
		if (trackInfo != null) {
			player.trackArtist = trackInfo.artist;
			player.trackAlbum = trackInfo.album;
			player.trackGenre = trackInfo.genre;
		}
		else {
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackGenre = "";
		}
		player.trackComment = "";
		player.trackDescription = item.description;
		Audioplayer_1598101200_de5d779090.updateTrackDetails(player);

		player.trackInfoLoaded = true;

		Audioplayer_1598101200_de5d779090.prepareTrackDialog(player);

		player.showDialog(2);
	}
}
