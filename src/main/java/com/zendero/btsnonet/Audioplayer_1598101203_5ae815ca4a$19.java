/*
 * A Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a toast with
 * duration 1, Toast.LENGTH_LONG.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101203_5ae815ca4a$19 implements Runnable
{
    final Audioplayer_1598101203_5ae815ca4a this$0;

    Audioplayer_1598101203_5ae815ca4a$19(Audioplayer_1598101203_5ae815ca4a audioplayer)
    {
        this$0 = audioplayer;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
