/*
 * Runnable that removes dialog 3 and tells the user that track info could not be fetched.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101203_928c88d84f$19 implements Runnable{
    final Audioplayer_1598101203_928c88d84f this$0;

    Audioplayer_1598101203_928c88d84f$19(Audioplayer_1598101203_928c88d84f paramAudioplayer_1598101203_928c88d84f) {
        this.this$0 = paramAudioplayer_1598101203_928c88d84f;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
