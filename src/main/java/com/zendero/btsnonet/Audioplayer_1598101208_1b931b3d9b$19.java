/*
 * Removes dialog 3 and tells the user that the track info could not be fetched.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101208_1b931b3d9b$19
    implements Runnable
{
    final Audioplayer_1598101208_1b931b3d9b this$0;

    Audioplayer_1598101208_1b931b3d9b$19(Audioplayer_1598101208_1b931b3d9b activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
