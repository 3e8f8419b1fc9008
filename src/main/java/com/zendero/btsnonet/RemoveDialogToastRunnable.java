/*
 * Closes dialog 3 on the player activity and shows a toast saying track info could not be
 * obtained.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class RemoveDialogToastRunnable implements Runnable {
    final Audioplayer_1598101196_d2ecdbb84b outer;

    RemoveDialogToastRunnable(Audioplayer_1598101196_d2ecdbb84b activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
