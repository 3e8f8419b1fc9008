/*
 * Forwards a track load result to the activity's handleTrackResult with the item captured at
 * construction; on failure it records the track in lastFailedTrack only for status -3 or -1, and
 * ignores other statuses.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101194_744329d7fb$16 implements TrackLoader.ResultListener {
	final Audioplayer_1598101194_744329d7fb activity;
	final AudioItem item;

	Audioplayer_1598101194_744329d7fb$16(final Audioplayer_1598101194_744329d7fb activity,
										 final AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult(final LoadResult result) {
		Audioplayer_1598101194_744329d7fb.handleTrackResult(activity, item, result);
	}

	@Override
	public final void onFailed(final String track, final int status) {
		if (status == -3 ||
				status == -1) {
			activity.lastFailedTrack = track;
		}
	}
}
