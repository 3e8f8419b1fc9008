/*
 * Closes dialog 3 and shows a long toast (duration 1, Toast.LENGTH_LONG) saying the track info
 * could not be fetched, for when no info dialog can be shown.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101205_5f9f00ebd5$19 implements Runnable {
    final Audioplayer_1598101205_5f9f00ebd5 this$0;

    Audioplayer_1598101205_5f9f00ebd5$19(Audioplayer_1598101205_5f9f00ebd5 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
