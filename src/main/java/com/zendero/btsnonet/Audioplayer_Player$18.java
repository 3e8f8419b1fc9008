/*
 * Runnable that shows the info dialog with only the captured item's title and path, blanking
 * artist, album, genre and comment. It follows the same steps as the metadata callback, except
 * that controls are refreshed before the fields are filled rather than after.
 */
package com.zendero.btsnonet;

final class Audioplayer_Player$18  implements Runnable
{	Audioplayer_Player$18  ( final Audioplayer_Player outer
										   , final AudioItem   item )
	{	mOuter = outer ;
		mItem = item ;
	}
	@Override
	public final void  run  ( )
	{	mOuter. removeDialog ( 3 ) ;
		mOuter. stopLoadingProgress ( ) ;
		mOuter. refreshControls ( ) ;
		mOuter. infoTitle = mItem. title ;
		mOuter. infoArtist = "" ;
		mOuter. infoAlbum = "" ;
		mOuter. infoGenre = "" ;
		mOuter. infoComment = "" ;
		mOuter. infoPath = mItem. path ;
		mOuter. updateTrackInfo ( ) ;
		mOuter. infoPending = true ;
		mOuter. showDialog ( 2 ) ;
	}
	final Audioplayer_Player  mOuter ;
	final AudioItem  mItem ;
}
