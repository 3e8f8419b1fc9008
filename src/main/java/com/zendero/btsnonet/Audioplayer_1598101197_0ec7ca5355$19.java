/*
 * Runnable that closes the loading-track-info dialog and shows a long toast saying track info
 * could not be retrieved.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101197_0ec7ca5355$19 implements Runnable {
	final Audioplayer_1598101197_0ec7ca5355 outer;

	Audioplayer_1598101197_0ec7ca5355$19(Audioplayer_1598101197_0ec7ca5355 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dialog 3: loading track info
		outer.removeDialog(3);
		// The outer player serves as the Context for the toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
