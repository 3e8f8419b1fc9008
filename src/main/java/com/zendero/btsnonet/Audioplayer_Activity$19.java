/*
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_Activity$19 implements  Runnable {
    final Audioplayer_Activity activity;

    Audioplayer_Activity$19(final Audioplayer_Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
	public final void run() {
        this.activity.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
