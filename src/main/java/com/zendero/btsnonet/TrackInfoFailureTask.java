package com.zendero.btsnonet;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 from the player and shows a long toast with the
 * unable_to_get_track_info string in place of the track dialog.
 */
final class TrackInfoFailureTask implements Runnable {
	final Audioplayer_1598101200_de5d779090 player;

	TrackInfoFailureTask(Audioplayer_1598101200_de5d779090 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);

		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
