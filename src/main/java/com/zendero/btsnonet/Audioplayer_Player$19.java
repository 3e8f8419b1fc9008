/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 * The outer player serves as the toast's Context.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_Player$19  implements Runnable
{	Audioplayer_Player$19  ( final Audioplayer_Player outer )
	{
		mOuter = outer ;
	}
	@Override
	public final void  run  ( )
	{	mOuter. removeDialog ( 3 ) ;
		Toast. makeText ( mOuter
						, R.string.unable_to_get_track_info
						, Toast.LENGTH_LONG ). show ( ) ;
	}
	final Audioplayer_Player  mOuter ;
}
