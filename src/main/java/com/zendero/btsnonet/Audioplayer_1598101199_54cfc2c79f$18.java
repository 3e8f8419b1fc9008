/*
 * Runnable that shows dialog 2 for the AudioItem with only its title and location set and every
 * other track field empty. It follows the same steps as Audioplayer_1598101199_54cfc2c79f$17 with
 * no TrackInfo, except that access$5500 runs before the fields are set.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101199_54cfc2c79f$18
  implements Runnable
{

	final Audioplayer_1598101199_54cfc2c79f this$0;
	final AudioItem audioItem;

	Audioplayer_1598101199_54cfc2c79f$18(Audioplayer_1598101199_54cfc2c79f audioplayer_1598101199_54cfc2c79f, AudioItem audioitem)
	{
		this$0 = audioplayer_1598101199_54cfc2c79f;
		audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1598101199_54cfc2c79f.access$5300(this$0);
		Audioplayer_1598101199_54cfc2c79f.access$5500(this$0);
		this$0.trackTitle = audioItem.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackDetails = "";
		this$0.trackNotes = "";
		this$0.trackLocation = audioItem.location;
		Audioplayer_1598101199_54cfc2c79f.access$5100(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
