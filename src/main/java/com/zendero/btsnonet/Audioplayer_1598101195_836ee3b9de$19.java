/*
 * Removes dialog 3 and, with no track info to show, displays a long toast with the
 * unable_to_get_track_info string on the outer player.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101195_836ee3b9de$19 implements Runnable {
    final Audioplayer_1598101195_836ee3b9de this$0;

    Audioplayer_1598101195_836ee3b9de$19(Audioplayer_1598101195_836ee3b9de this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
