/*
 * Removes dialog 3 and shows a toast from the unable_to_get_track_info string, using the outer
 * activity as the context.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class AudioItemInfoErrorRunnable implements Runnable {

    final Audioplayer_1598101204_b2b7ee5419 outer;

    AudioItemInfoErrorRunnable(Audioplayer_1598101204_b2b7ee5419 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, com.zendero.btsnonet.R.string.unable_to_get_track_info, 1).show();
    }
}
