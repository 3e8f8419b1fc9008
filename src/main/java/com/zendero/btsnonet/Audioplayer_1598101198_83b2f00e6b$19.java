/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast over the owner.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101198_83b2f00e6b$19 implements Runnable {

    Audioplayer_1598101198_83b2f00e6b$19(final Audioplayer_1598101198_83b2f00e6b audioplayer) {
        this.owner = audioplayer;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1598101198_83b2f00e6b owner;
}
