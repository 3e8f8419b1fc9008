/*
 * Runnable that closes dialog 3 and shows a Toast with the unable_to_get_track_info string on the
 * activity, passing 1 as the duration.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101199_54cfc2c79f$19
  implements Runnable
{

	final Audioplayer_1598101199_54cfc2c79f this$0;

	Audioplayer_1598101199_54cfc2c79f$19(Audioplayer_1598101199_54cfc2c79f audioplayer_1598101199_54cfc2c79f)
	{
		this$0 = audioplayer_1598101199_54cfc2c79f;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, com.zendero.btsnonet.R.string.unable_to_get_track_info, 1).show();
	}
}
