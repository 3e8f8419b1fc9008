/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string in place of the info
 * dialog.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101211_84648fc8b8$19 implements Runnable {

    Audioplayer_1598101211_84648fc8b8$19(final Audioplayer_1598101211_84648fc8b8 audioplayer_1598101211_84648fc8b8) {
        this.this$0 = audioplayer_1598101211_84648fc8b8;
    }
    
    final Audioplayer_1598101211_84648fc8b8 this$0;

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
