/*
 * Runnable that removes dialog 3 and shows a long toast, with the player as its context, saying
 * that the track info could not be fetched.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101199_08cb5549f5$19 implements Runnable {
	final Audioplayer_1598101199_08cb5549f5 audioplayer;

	Audioplayer_1598101199_08cb5549f5$19( final Audioplayer_1598101199_08cb5549f5 audioplayer ) {
		super();
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog( 3 );
		Toast.makeText( audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
