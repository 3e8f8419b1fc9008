/*
 * Passes one item's load result to the activity through access$3300 and keeps some status messages
 * as the activity's load error message.
 */
package com.zendero.btsnonet;

final class TrackResultListener implements AudioSourceCallbacks.ResultListener {
    final AudioPlayerActivity activity;
    final AudioItem item;

    TrackResultListener(final AudioPlayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final LoadResult loadResult) {
        AudioPlayerActivity.access$3300(activity, item, loadResult);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 keep their message on the activity
        if (code == -3 || code == -1) {
            activity.loadErrorMessage = message;
        }
    }
}
