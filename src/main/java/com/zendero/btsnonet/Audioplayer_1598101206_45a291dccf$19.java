/*
 * Runnable that closes dialog 3 and tells the user, with a long toast, that track info could not
 * be fetched.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101206_45a291dccf$19 implements Runnable {

	Audioplayer_1598101206_45a291dccf$19(Audioplayer_1598101206_45a291dccf parent) {
		this.this$0 = parent; 
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void run() {
		this.this$0.removeDialog(3);

		// The parent serves as the Context for the toast.
		Toast.makeText(this.this$0, com.zendero.btsnonet.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1598101206_45a291dccf this$0; 
}
