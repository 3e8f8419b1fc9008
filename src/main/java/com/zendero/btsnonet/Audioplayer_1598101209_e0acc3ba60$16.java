/*
 * Passes a track-load result, along with the AudioItem captured at construction, to the owner's
 * showSourceAndFormatInfo, and stores the URL in the owner's trackErrorUrl whenever the status
 * code is -3 or -1.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101209_e0acc3ba60$16 implements TrackLoader.ResultListener {
	final AudioItem audioItem;
    final Audioplayer_1598101209_e0acc3ba60 owner;

    Audioplayer_1598101209_e0acc3ba60$16(Audioplayer_1598101209_e0acc3ba60 owner, AudioItem item) {
        this.owner = owner;
        audioItem = item;
    }

    @Override
    public final void onResult(TrackLoader.LoadResult result) {
		owner.showSourceAndFormatInfo(audioItem, result);
	}

    @Override
    public final void onStatus(String url, int code) {
		if (code == -3 || code == -1) {
			owner.trackErrorUrl = url;
		}
	}
}
