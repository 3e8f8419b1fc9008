/*
 * Track-info callback that closes dialog 3 and fills the activity's track fields from the
 * AudioItem and the returned TrackInfo, then shows dialog 2. A null TrackInfo leaves artist, album
 * and details empty, and notes are always cleared.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101199_54cfc2c79f$17
  implements TrackInfoListener
{

	final Audioplayer_1598101199_54cfc2c79f this$0;
	final AudioItem audioItem;

	Audioplayer_1598101199_54cfc2c79f$17(Audioplayer_1598101199_54cfc2c79f audioplayer_1598101199_54cfc2c79f, AudioItem audioitem)
	{
		this$0 = audioplayer_1598101199_54cfc2c79f;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audioplayer_1598101199_54cfc2c79f.access$5300(this$0);
		this$0.trackTitle = audioItem.title;
		if (trackinfo != null)
		{
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackDetails = trackinfo.details;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackDetails = "";
		}
		this$0.trackNotes = "";
		this$0.trackLocation = audioItem.location;
		Audioplayer_1598101199_54cfc2c79f.access$5100(this$0);
		// Set after access$5100 and before access$5500 and showDialog(2), so those run with the
		// fields already filled in.
		this$0.trackInfoReady = true;
		Audioplayer_1598101199_54cfc2c79f.access$5500(this$0);
		this$0.showDialog(2);
	}
}
