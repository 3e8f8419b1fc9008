/*
 * Result listener tied to one Audioplayer_1598101208_1fbbb4503b and one AudioItem. It passes a
 * result to access$3300 together with both, and it stores an error message only for codes -3 and
 * -1.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101208_1fbbb4503b$16 implements ResultLoader.ResultListener 
{
	final Audioplayer_1598101208_1fbbb4503b this$0;
	final AudioItem val$item;
	Audioplayer_1598101208_1fbbb4503b$16(Audioplayer_1598101208_1fbbb4503b audioplayer, AudioItem audioitem)
	{
		super();
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void onResult(LoadResult loadresult)
	{
		Audioplayer_1598101208_1fbbb4503b.access$3300(this$0, val$item, loadresult);
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		// Any other error code leaves lastErrorMessage unchanged.
		if(errorCode == -3 || errorCode == -1)
			this$0.lastErrorMessage = message;
	}
}
