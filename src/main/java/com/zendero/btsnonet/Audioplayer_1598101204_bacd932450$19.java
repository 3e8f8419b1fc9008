/*
 * Removes dialog 3 from the owning Audioplayer_1598101204_bacd932450 and shows a toast saying
 * track info could not be obtained, changing no info fields.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101204_bacd932450$19 implements Runnable {

    final Audioplayer_1598101204_bacd932450 this$0;

    Audioplayer_1598101204_bacd932450$19(Audioplayer_1598101204_bacd932450 audioplayer) {
        this.this$0 = audioplayer;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
