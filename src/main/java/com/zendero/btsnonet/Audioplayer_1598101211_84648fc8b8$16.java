/*
 * Result listener for a track load bound to one player and one AudioItem: results are forwarded to
 * access$3300 with that item.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101211_84648fc8b8$16 implements TrackLoader.ResultListener {

	Audioplayer_1598101211_84648fc8b8$16(final Audioplayer_1598101211_84648fc8b8 audioplayer, final AudioItem audioItem) {
		this.this$0 = audioplayer;
		this.val$a = audioItem;
	}
	
	final Audioplayer_1598101211_84648fc8b8 this$0;
	final AudioItem val$a;

	@Override
	public final void onResult(LoadResult result) {
		Audioplayer_1598101211_84648fc8b8.access$3300(this.this$0, this.val$a, result);
	}
	
	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 store their message; any other code leaves trackErrorMessage
		// unchanged.
		if ((errorCode == -3) || (errorCode == -1)) {
			this.this$0.trackErrorMessage = message;
		}
	}
}
