/*
 * Listener bound to one AudioItem that forwards a load result for it through access$3300. On error
 * code -3 or -1 it stores the message in lastError, and it ignores any other code.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101202_74d8b1ca94$16 implements AudioSourceCallbacks.ResultListener {

	final Audioplayer_1598101202_74d8b1ca94 this$0;

	final AudioItem item;

	Audioplayer_1598101202_74d8b1ca94$16( Audioplayer_1598101202_74d8b1ca94 audioService, AudioItem audioitem) {
		super();
		this$0 = audioService;
		item = audioitem;
	}

	@Override
	public final void onResult(LoadResult loadresult) {
		Audioplayer_1598101202_74d8b1ca94.access$3300(this$0, item, loadresult);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1) {
			this$0.lastError = s;
		}
	}
}
