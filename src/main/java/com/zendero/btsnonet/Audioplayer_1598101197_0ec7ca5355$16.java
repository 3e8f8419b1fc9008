/*
 * Forwards the outcome of loading one audio item, together with that item, to the outer player,
 * and records the package name reported with a status of -3 or -1.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101197_0ec7ca5355$16 implements AudioSourceCallbacks.ResultListener {
	final AudioItem item;
	final Audioplayer_1598101197_0ec7ca5355 outer;

	Audioplayer_1598101197_0ec7ca5355$16(Audioplayer_1598101197_0ec7ca5355 outer, AudioItem audioItem) {
		this.outer = outer;
		item = audioItem;
	}

	@Override
	public final void onResult(LoadResult result) {
		Audioplayer_1598101197_0ec7ca5355.access$3300(outer, item, result);
	}

	@Override
	public final void onStatus(String packageName, int status) {
		// Any other status leaves errorPackageName unchanged, so an earlier recorded name stays.
		if (status == -3 || status == -1) {
			outer.errorPackageName = packageName;
		}
	}
}
