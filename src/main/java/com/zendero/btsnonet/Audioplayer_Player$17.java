/*
 * Callback for track info about one captured AudioItem. It removes dialog 3, stops the loading
 * progress and fills the outer player's info fields. The title and path come from the item, and
 * artist, album and genre come from the metadata. It then updates the track info, sets
 * infoPending, refreshes the controls and shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_Player$17  implements TrackInfoListener
{	Audioplayer_Player$17  ( final Audioplayer_Player outer
										   , final AudioItem   item )
	{	mOuter = outer ;
		mItem = item ;
	}
	@Override
	public final void onTrackInfo  ( final TrackInfo trackMetadata )
	{	mOuter. removeDialog ( 3 ) ;
		mOuter. stopLoadingProgress ( ) ;
		mOuter. infoTitle = mItem. title ;
		// Null metadata blanks the three fields, so values left over from an earlier track are not
		// shown.
		if  ( trackMetadata != null )
		{	mOuter. infoArtist = trackMetadata. artist ;
			mOuter. infoAlbum = trackMetadata. album ;
			mOuter. infoGenre = trackMetadata. genre ;
		} else
		{	mOuter. infoArtist = "" ;
			mOuter. infoAlbum = "" ;
			mOuter. infoGenre = "" ;
		}
		mOuter. infoComment = "" ;
		mOuter. infoPath = mItem. path ;
		mOuter. updateTrackInfo ( ) ;
		mOuter. infoPending = true ;
		mOuter. refreshControls ( ) ;
		mOuter. showDialog ( 2 ) ;
	}
	final Audioplayer_Player  mOuter ;
	final AudioItem  mItem ;
}
