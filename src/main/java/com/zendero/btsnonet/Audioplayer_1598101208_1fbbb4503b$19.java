/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the owning player as the toast's context.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101208_1fbbb4503b$19 implements Runnable 
{
	final Audioplayer_1598101208_1fbbb4503b this$0;
	Audioplayer_1598101208_1fbbb4503b$19(Audioplayer_1598101208_1fbbb4503b audioplayer)
	{
		super();
		this$0 = audioplayer;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
