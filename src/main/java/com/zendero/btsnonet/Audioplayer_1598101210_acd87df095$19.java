/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * activity as the context.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101210_acd87df095$19 implements Runnable {
    final Audioplayer_1598101210_acd87df095 this$0;

    Audioplayer_1598101210_acd87df095$19(Audioplayer_1598101210_acd87df095 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
