/*
 * Runnable that removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101205_150ef7ae32$19 implements Runnable
{
    final Audioplayer_1598101205_150ef7ae32 this$0;

    Audioplayer_1598101205_150ef7ae32$19(Audioplayer_1598101205_150ef7ae32 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
