/*
 * Passes an audio-source lookup back to the enclosing activity: a result goes to an activity
 * helper together with the captured item, and status -3 or -1 stores src as lastErrorSource.
 */
package com.zendero.btsnonet;

final
class Audioplayer_Activity$16 implements AudioSourceCallbacks.ResultListener
{
	final Audioplayer_Activity this$0;
	final AudioItem val$current;

	Audioplayer_Activity$16(Audioplayer_Activity this$0, AudioItem current)
	{
		this.this$0 = this$0;
		val$current = current;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		Audioplayer_Activity.access$3300(this$0, val$current, result);
	}

	@Override
	public final void onStatus(String src, int result)
	{
		switch (result)
		{
			case -3:

			case -1:
			{
				this$0.lastErrorSource = src;
				break;
			}
			default:;
		}
	}
}
