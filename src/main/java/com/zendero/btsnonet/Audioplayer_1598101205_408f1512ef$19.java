/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101205_408f1512ef$19
													   implements Runnable {
	final Audioplayer_1598101205_408f1512ef this$0;

	Audioplayer_1598101205_408f1512ef$19(
			   Audioplayer_1598101205_408f1512ef this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
