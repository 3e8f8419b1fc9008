/*
 * Passes each track load result for one AudioItem, with this$0, to access$3300. It keeps an error
 * message only when its request id is -3 or -1.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101205_408f1512ef$16
	implements TrackLoader.ResultListener {
	final Audioplayer_1598101205_408f1512ef
					   this$0;
	final AudioItem
									   val$item;
	Audioplayer_1598101205_408f1512ef$16(
			   Audioplayer_1598101205_408f1512ef this$0,
			   AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		Audioplayer_1598101205_408f1512ef.access$3300(
												this$0,
												val$item,
												result);
	}

	@Override
	public final void onError(String message, int requestId) {
		// An error with any other request id is dropped.
		if (requestId == -3 || requestId == -1) {
			this$0.lastErrorMessage = message;
		}
	}
}
