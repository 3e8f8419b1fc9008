/*
 * Relays TrackLoader callbacks for one AudioItem back to the player activity, pairing each result
 * with the item captured at construction.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101210_a95594f04e$16 implements TrackLoader.ResultListener {
    final Audioplayer_1598101210_a95594f04e activity;
    final AudioItem audioItem;

    Audioplayer_1598101210_a95594f04e$16(Audioplayer_1598101210_a95594f04e
                                                       activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        // The captured item tells onTrackLoaded which request this result belongs to.
        this.activity.onTrackLoaded(this.audioItem, loadResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only the codes -3 and -1 keep their message.
        if ((code == -3) || (code == -1))
            this.activity.statusMessage = message;
    }
}
