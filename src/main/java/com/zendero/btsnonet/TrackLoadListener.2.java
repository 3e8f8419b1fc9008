/*
 * Forwards the track loader's results for one AudioItem to the activity: a loaded result goes to
 * onQueryCompleted with that item, while errors at most store their message.
 */
package com.zendero.btsnonet;

/**
 * Listener for the results of the track loader.
 */
final class TrackLoadListener implements TrackLoader.ResultListener
{
	private final Audioplayer_1598101197_5e2ccb9436 activity;
	private final AudioItem item;
	
	TrackLoadListener( Audioplayer_1598101197_5e2ccb9436 activity, AudioItem item )
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded( LoadResult result )
	{
		activity.onQueryCompleted( item, result );
	}
	
	@Override
	public final void onError( String message, int errorCode )
	{
		// Only codes -3 and -1 keep their message in trackInfoError; any other code has no effect.
		if ((errorCode == (-3))
		|| (errorCode == (-1)))
		{
			activity.trackInfoError = message;
		}
	}
}
