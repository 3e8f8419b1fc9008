/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text; it must run on a
 * thread with a Looper, as Toast requires.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101197_4e646c38a3$19 implements Runnable {
    final Audioplayer_1598101197_4e646c38a3 outer;

    Audioplayer_1598101197_4e646c38a3$19(Audioplayer_1598101197_4e646c38a3 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG
        ).show();
    }
}
