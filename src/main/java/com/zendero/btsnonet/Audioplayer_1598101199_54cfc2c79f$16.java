/*
 * Result listener for one track load. It passes each result, together with its AudioItem, to the
 * activity through access$3300, and stores only status messages with code -3 or -1 as the
 * activity's lastLoadMessage.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101199_54cfc2c79f$16 implements TrackLoader.ResultListener {
	final Audioplayer_1598101199_54cfc2c79f this$0;
	final AudioItem audioItem;

	Audioplayer_1598101199_54cfc2c79f$16(Audioplayer_1598101199_54cfc2c79f activity, AudioItem audioitem) {
		this$0 = activity;
		audioItem = audioitem;
	}

	@Override
	public final void onResult(LoadResult loadresult) {
		Audioplayer_1598101199_54cfc2c79f.access$3300(this$0, audioItem, loadresult);
	}

	@Override
	public final void onStatus(String message, int code) {
		if (code == -3 || code == -1) {
			this$0.lastLoadMessage = message;
		}
	}
}
