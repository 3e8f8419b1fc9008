/*
 * Removes dialog 3 and tells the user with a toast that the track info could not be obtained.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101207_9b52f84851$19 implements Runnable {
    final Audioplayer_1598101207_9b52f84851 owner;

    Audioplayer_1598101207_9b52f84851$19(final Audioplayer_1598101207_9b52f84851 Audioplayer_1598101207_9b52f84851) {
        this.owner = Audioplayer_1598101207_9b52f84851;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The duration argument 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
