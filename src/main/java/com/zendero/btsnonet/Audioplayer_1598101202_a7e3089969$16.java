/*
 * Passes a track loader's result for one AudioItem to access$3300 on the activity, and keeps some
 * loader messages in its trackLoaderMessage field.
 */
package com.zendero.btsnonet;

// new TrackLoader.ResultListener
final class Audioplayer_1598101202_a7e3089969$16 implements TrackLoader.ResultListener {
	
	final Audioplayer_1598101202_a7e3089969 this$0;
	final AudioItem              val$audioItem;
	
	Audioplayer_1598101202_a7e3089969$16(Audioplayer_1598101202_a7e3089969 activity, AudioItem audioItem)
	{
		this$0 = activity;
		val$audioItem = audioItem;
	}
	
	@Override
	public final void onResult(LoadResult loadResult)
	{
		Audioplayer_1598101202_a7e3089969.access$3300(this$0, val$audioItem, loadResult);
	}
	
	@Override
	public final void onMessage(String s, int i)
	{
		// Only codes -3 and -1 are kept. Others are ignored, so the field holds the latest message
		// with one of those codes.
		if (i == -3 || i == -1)
			this$0.trackLoaderMessage = s;
	}

}
