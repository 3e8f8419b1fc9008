/*
 * Passes one captured AudioItem's load result on to the outer player's onTrackLoaded. An error is
 * kept only for codes -3 and -1.
 */
package com.zendero.btsnonet;

final class Audioplayer_Player$16 implements TrackLoader.ResultListener
{	Audioplayer_Player$16  ( final Audioplayer_Player outer
										   , final AudioItem  item )
	{	mOuter = outer ;
		mItem = item ;
	}
	@Override
	public final void  onResult  ( final LoadResult loaderResult )
	{
	
		mOuter.onTrackLoaded ( mItem
					, loaderResult ) ;
	}
	@Override
	public final void  onError  ( final String errMsg
								 , final int errCode )
	{

		// Any other error code is dropped here, leaving the player's errorMessage unchanged.
		if  (   ( errCode == -3 )
			 || ( errCode == -1 ) )
		{	mOuter.errorMessage = errMsg ;
		}
	}
	final Audioplayer_Player  mOuter ;
	final AudioItem  mItem ;
}
