/*
 * Closes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101210_a95594f04e$19 implements Runnable {
    final Audioplayer_1598101210_a95594f04e activity;

    Audioplayer_1598101210_a95594f04e$19(
            Audioplayer_1598101210_a95594f04e activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Both steps touch the UI, so this runnable must run on the main thread.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
