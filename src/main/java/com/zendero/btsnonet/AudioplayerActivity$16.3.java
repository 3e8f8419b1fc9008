/*
 * Passes a track load result, with the item it was requested for, to the activity's onTrackLoaded;
 * only errors with code -3 or -1 are kept.
 */
package com.zendero.btsnonet;

final class AudioplayerActivity$16 implements TrackLoader.ResultListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity,
                             AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        activity.onTrackLoaded(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Other error codes are dropped and leave lastLoadError unchanged.
        if ((code == -3) || (code == -1)) {
            activity.lastLoadError = message;
        }
    }
}
