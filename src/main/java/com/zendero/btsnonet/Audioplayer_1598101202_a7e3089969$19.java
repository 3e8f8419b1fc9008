/*
 * Closes dialog 3 and shows the unable_to_get_track_info text as a toast.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101202_a7e3089969$19
	implements Runnable
{
	final Audioplayer_1598101202_a7e3089969 this$0;
	Audioplayer_1598101202_a7e3089969$19(Audioplayer_1598101202_a7e3089969 activity)
	{
		this$0 = activity;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

}
