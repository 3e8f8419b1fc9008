/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101202_74d8b1ca94$19 implements Runnable {

	final Audioplayer_1598101202_74d8b1ca94 this$0;

	Audioplayer_1598101202_74d8b1ca94$19(Audioplayer_1598101202_74d8b1ca94 audioService) {
		super();
		this$0 = audioService;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
