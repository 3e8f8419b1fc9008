/*
 * Receives the outcome of loading a result for one audio item: a result is passed, with the stored
 * activity and item, to a static helper of the activity, and an error may leave its message in
 * loadErrorMessage.
 */
package com.zendero.btsnonet;

final class AudioplayerActivity$16 implements ResultLoader.ResultListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        AudioplayerActivity.access$3300(this.activity, this.item, loadResult);
    }

    @Override
    public final void onError(String message, int i) {
        // Only error codes -3 and -1 keep their message.
        if (i == -3 || i == -1) {
            this.activity.loadErrorMessage = message;
        }
    }
}
