/*
 * Dismisses the activity's dialog with ID 3, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

/**
 * Called when the track information cannot be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	private final Audioplayer_1598101197_5e2ccb9436 activity;
	
	TrackInfoErrorRunnable( Audioplayer_1598101197_5e2ccb9436 activity )
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		// removeDialog also drops the dialog's saved state, so it is rebuilt if shown again.
		activity.removeDialog( 3 );
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG )
			.show();
	}
}
