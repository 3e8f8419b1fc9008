/*
 * Fills the same info fields as the TrackInfoListener, but without track info: title and
 * description come from the AudioItem and the rest are empty strings, then dialog 2 is shown.
 */
package com.zendero.btsnonet;

// new Runnable
final class Audioplayer_1598101202_a7e3089969$18
	implements Runnable
{

	final Audioplayer_1598101202_a7e3089969 this$0;
	final AudioItem              val$audioItem;
	
	Audioplayer_1598101202_a7e3089969$18(Audioplayer_1598101202_a7e3089969 activity, AudioItem audioItem)
	{
		this$0 = activity;
		val$audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1598101202_a7e3089969.access$5300(this$0);
		// Unlike the TrackInfoListener, access$5500 runs here before the info fields are filled,
		// not after trackInfoLoaded is set.
		Audioplayer_1598101202_a7e3089969.access$5500(this$0);
		this$0.infoTitle = val$audioItem.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$audioItem.description;
		Audioplayer_1598101202_a7e3089969.access$5100(this$0);
		this$0.trackInfoLoaded = true;
		this$0.showDialog(2);
	}
}
