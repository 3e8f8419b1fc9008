/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101204_820a16fe17$19 implements Runnable {
    final Audioplayer_1598101204_820a16fe17 outer;

    Audioplayer_1598101204_820a16fe17$19(Audioplayer_1598101204_820a16fe17 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
