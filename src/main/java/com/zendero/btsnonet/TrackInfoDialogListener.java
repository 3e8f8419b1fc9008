package com.zendero.btsnonet;

/**
 * Receives an object containing the complete track information to show
 * to the user.
 */
final class TrackInfoDialogListener implements TrackInfoListener
{
	private final Audioplayer_1598101197_5e2ccb9436 activity;
	private final AudioItem item;
	
	TrackInfoDialogListener( Audioplayer_1598101197_5e2ccb9436 activity, AudioItem item )
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo info )
	{
		activity.removeDialog( 3 );
		
		// Fill in the track information before showing its dialog.
		activity.resetTrackInfo();
		activity.infoTitle = item.title;
		// A null info still shows the dialog, with empty artist, album and genre fields.
		if (info != null)
		{
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoGenre = info.genre;
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoNotes = "";
		activity.infoUrl = item.url;
		
		// All info fields are set before applyTrackInfo is called, and notes are always cleared.
		activity.applyTrackInfo();
		activity.trackInfoShown = true;
		activity.updateTrackInfoState();
		
		activity.showDialog( 2 );
	}
}
