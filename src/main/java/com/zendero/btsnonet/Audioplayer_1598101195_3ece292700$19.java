package com.zendero.btsnonet;

import android.widget.Toast;

// Tells the user that the track info could not be obtained
final class Audioplayer_1598101195_3ece292700$19
	implements Runnable
{

	@Override
	public final void run()
	{
        outer.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay up
        // behind the message.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	Audioplayer_1598101195_3ece292700$19 (final Audioplayer_1598101195_3ece292700 activity){
        outer = activity;
	}

	final Audioplayer_1598101195_3ece292700 outer;
}
