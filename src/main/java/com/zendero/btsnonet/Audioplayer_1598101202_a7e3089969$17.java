/*
 * When track info arrives, closes dialog 3, fills the activity's info fields from the AudioItem
 * and the TrackInfo, marks trackInfoLoaded and shows dialog 2.
 */
package com.zendero.btsnonet;

// new TrackInfoListener
final class Audioplayer_1598101202_a7e3089969$17 implements TrackInfoListener {
	
	final Audioplayer_1598101202_a7e3089969 this$0;
	final AudioItem              val$audioItem;
	
	Audioplayer_1598101202_a7e3089969$17(Audioplayer_1598101202_a7e3089969 activity, AudioItem audioItem)
	{
		this$0 = activity;
		val$audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
        Audioplayer_1598101202_a7e3089969.access$5300(this$0);
		this$0.infoTitle = val$audioItem.title;
		
		// A null TrackInfo gives empty strings for artist, album and year instead of nulls, and
		// the comment is cleared in both cases.
		if (trackinfo != null) {
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoYear = trackinfo.year;
		}
		else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
			
		this$0.infoComment = "";
		this$0.infoDescription = val$audioItem.description;
		Audioplayer_1598101202_a7e3089969.access$5100(this$0);
		this$0.trackInfoLoaded = true;
		Audioplayer_1598101202_a7e3089969.access$5500(this$0);
		this$0.showDialog(2);
	}

}
