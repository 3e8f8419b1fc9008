/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched; it
 * changes no track fields and shows no other dialog.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101206_0d5c684079$19 implements Runnable
{
	final Audioplayer_1598101206_0d5c684079 activity;

	Audioplayer_1598101206_0d5c684079$19(Audioplayer_1598101206_0d5c684079 activity)
	{
		this.activity = activity;
	}

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
