/*
 * Removes dialog 3 from the outer instance and shows the unable_to_get_track_info string as a
 * toast.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101208_e0ef432ea9$19 implements Runnable {

    Audioplayer_1598101208_e0ef432ea9$19(Audioplayer_1598101208_e0ef432ea9 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1598101208_e0ef432ea9 this$0;
}
