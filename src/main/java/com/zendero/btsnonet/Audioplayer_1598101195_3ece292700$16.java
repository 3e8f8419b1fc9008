/*
 * Hands a track loader's results back to the activity: error codes -3 and -1 store the message on
 * it, and a successful load passes the activity, its item and the result to access$3300.
 */
package com.zendero.btsnonet;

// Receives the outcome of loading a track for the player activity
final class Audioplayer_1598101195_3ece292700$16
	implements TrackLoader.ResultListener
{

	@Override
	public final void onError(String errorMessage, int errorCode)
	{
        // Any other error code is dropped, so errorMessage keeps whatever value it had.
        if (errorCode == -3 || errorCode == -1)
        {
            outer.errorMessage = errorMessage;
        }
	}

	@Override
	public final void onLoaded(final LoadResult result)
	{
        Audioplayer_1598101195_3ece292700.access$3300(outer, item, result);
	}

	Audioplayer_1598101195_3ece292700$16 (final Audioplayer_1598101195_3ece292700 activity, final AudioItem item){

    	this.outer = activity;
    	this.item = item;
	}

	final Audioplayer_1598101195_3ece292700 outer;
	final AudioItem item;
}
