package com.zendero.btsnonet;

/**
 * Passes TrackLoader results for one AudioItem to the static handleTrackResult and keeps status
 * messages on the player.
 */
final class TrackResultHandler implements TrackLoader.ResultListener {
	final Audioplayer_1598101200_de5d779090 player;
	final AudioItem item;

	TrackResultHandler(Audioplayer_1598101200_de5d779090 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		Audioplayer_1598101200_de5d779090.handleTrackResult(player, item, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		// only codes -3 and -1 keep the message
		if ((code == -3) || (code == -1)) {
			// Any other code leaves an earlier trackErrorMessage unchanged.
			player.trackErrorMessage = message;
		}
	}
}
