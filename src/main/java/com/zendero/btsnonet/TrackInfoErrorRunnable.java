/*
 * Runnable that closes dialog 3 on the owning Audioplayer_1598101195_507a7068aa and shows a long
 * toast saying track info could not be obtained. outer serves as the Context for the toast.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1598101195_507a7068aa outer;

    TrackInfoErrorRunnable(Audioplayer_1598101195_507a7068aa audioplayer) {
        this.outer = audioplayer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(
            outer,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).
            show();
    }
}
