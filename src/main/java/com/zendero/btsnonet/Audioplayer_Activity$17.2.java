/*
 * Fills the activity's info fields once track info arrives, then shows dialog 2; title and
 * location come from the captured item, the rest from the track.
 */
package com.zendero.btsnonet;

final
class Audioplayer_Activity$17 implements TrackInfoListener
{
	final Audioplayer_Activity this$0;
	final AudioItem val$current;

	Audioplayer_Activity$17(Audioplayer_Activity this$0, AudioItem current)
	{
		this.this$0 = this$0;
		val$current = current;
	}

	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		this$0.removeDialog(3);
		Audioplayer_Activity.access$5300(this$0);
		this$0.infoTitle = val$current.title;
		// A null track still opens the dialog, with artist, album and year set to empty strings.
		if (track != null)
		{
			this$0.infoArtist = track.artist;
			this$0.infoAlbum = track.album;
			this$0.infoYear = track.year;
		}
		else
		{
			this$0.infoArtist = ""; //$NON-NLS-1$
			this$0.infoAlbum = ""; //$NON-NLS-1$
			this$0.infoYear = ""; //$NON-NLS-1$
		}
		this$0.infoComment = ""; //$NON-NLS-1$
		this$0.infoLocation = val$current.location;
		Audioplayer_Activity.access$5100(this$0);
		this$0.showingInfo = true;
		Audioplayer_Activity.access$5500(this$0);
		this$0.showDialog(2);
	}
}
