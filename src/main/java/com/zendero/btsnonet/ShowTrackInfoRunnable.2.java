package com.zendero.btsnonet;

/**
 * Shows the track information dialog without the extra track details.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	private final Audioplayer_1598101197_5e2ccb9436 activity;
	private final AudioItem item;
	
	ShowTrackInfoRunnable( Audioplayer_1598101197_5e2ccb9436 activity, AudioItem item )
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog( 3 );
		// Fill in the track information before showing its dialog.
		activity.resetTrackInfo();
		// Unlike TrackInfoDialogListener, this calls updateTrackInfoState before the fields are
		// filled and before trackInfoShown is set.
		activity.updateTrackInfoState();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoNotes = "";
		activity.infoUrl = item.url;

		activity.applyTrackInfo();
		activity.trackInfoShown = true;
		activity.showDialog( 2 );
	}
}
