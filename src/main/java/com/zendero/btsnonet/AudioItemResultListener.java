/*
 * Forwards the outcome of loading one AudioItem to the owning Audioplayer_1598101195_507a7068aa. A
 * finished load is handed to onTrackLoaded together with the item, while an error can only record
 * a message.
 */
package com.zendero.btsnonet;

final class AudioItemResultListener implements TrackLoader.ResultListener {

    final Audioplayer_1598101195_507a7068aa outer;
    final AudioItem item;

    AudioItemResultListener(
        Audioplayer_1598101195_507a7068aa audioplayer,
        AudioItem item) {

        this.outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        outer.onTrackLoaded(item, result);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only codes -3 and -1 store the message in trackError; any other code is dropped
        // silently.
        if (errorCode == -3 || errorCode == -1) {
            outer.trackError = error;
        }
    }
}
