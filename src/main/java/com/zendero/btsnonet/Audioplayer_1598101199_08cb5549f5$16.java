/*
 * Receives a track load result for one audio item: a successful result is passed with the item to
 * onLoadResolved, while an error at most records its message.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101199_08cb5549f5$16 implements TrackLoader.ResultListener {
	final Audioplayer_1598101199_08cb5549f5 audioplayer;
	final AudioItem item;

	Audioplayer_1598101199_08cb5549f5$16( final Audioplayer_1598101199_08cb5549f5 audioplayer, final AudioItem item ) {
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onLoaded( final LoadResult loadResult ) {
		audioplayer.onLoadResolved( item, loadResult );
	}

	@Override
	public final void onError( final String errorMessage, final int errorCode ) {
		// Only codes -3 and -1 store the message in lastErrorMessage; all other codes are dropped.
		if ( errorCode == -3 || errorCode == -1 ) {
			audioplayer.lastErrorMessage = errorMessage;
		}
	}
}
