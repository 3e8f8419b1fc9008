/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101209_e0acc3ba60$19 implements Runnable {
    final Audioplayer_1598101209_e0acc3ba60 owner;

    Audioplayer_1598101209_e0acc3ba60$19(Audioplayer_1598101209_e0acc3ba60 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
