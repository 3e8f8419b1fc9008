/*
 * Callback for one audio item's ResultLoader request; it hands results and some errors back to the
 * parent Audioplayer_1598101206_45a291dccf.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101206_45a291dccf$16 implements ResultLoader.LoadResultListener {
	
	Audioplayer_1598101206_45a291dccf$16(Audioplayer_1598101206_45a291dccf parent, AudioItem item) {
		this.this$0 = parent; 
		val$item = item;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onResult(LoadResult result) {
		// Forwards the captured item with the result, so the parent knows which item the result
		// belongs to.
		Audioplayer_1598101206_45a291dccf.access$3300(this.this$0, val$item, result);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onError(String message, int code) {
		// the message is kept only for these two error codes
		if (code == -3
				|| code == -1) {
			this.this$0.errorMessage = message;
		}
	}

	final Audioplayer_1598101206_45a291dccf this$0; 
	final AudioItem val$item;
}
