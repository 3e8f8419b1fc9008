/*
 * Removes dialog 3 on the owner and shows a long toast saying the track info could not be
 * obtained.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101194_882c6d119e$19 implements Runnable
{
	final Audioplayer_1598101194_882c6d119e owner;

	Audioplayer_1598101194_882c6d119e$19(Audioplayer_1598101194_882c6d119e mp)
	{
		this.owner = mp;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
