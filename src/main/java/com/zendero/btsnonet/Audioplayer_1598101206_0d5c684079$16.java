/*
 * Receives the load result for one AudioItem and passes it, with the activity and item, to the
 * activity's static handleTrackLoaded. An error only records its message on the activity, and only
 * for error codes -3 and -1.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101206_0d5c684079$16 implements TrackLoader.ResultListener
{
	final Audioplayer_1598101206_0d5c684079 activity;
	final AudioItem item;

	Audioplayer_1598101206_0d5c684079$16(Audioplayer_1598101206_0d5c684079 activity, AudioItem item)
	{
		this.activity = activity;
        this.item = item;
	}
	
	@Override
	public final void onResult(LoadResult result)
	{
        Audioplayer_1598101206_0d5c684079.handleTrackLoaded(activity, item, result);
	}

	@Override
	public final void onError(String errorMessage, int errorCode)
	{
        // Only these error codes keep their message
        if(errorCode != -3 && errorCode != -1)
            return;

        // Any other code leaves the previous lastErrorMessage unchanged.
        activity.lastErrorMessage = errorMessage;
	}
}
