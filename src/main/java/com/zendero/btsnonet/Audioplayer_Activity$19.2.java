/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained, leaving the
 * info fields untouched.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final
class Audioplayer_Activity$19 implements Runnable
{
	final Audioplayer_Activity this$0;

	Audioplayer_Activity$19(Audioplayer_Activity this$0)
	{
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast t = Toast.makeText(this$0, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG);
		t.show();
	}
}
