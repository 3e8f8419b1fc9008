/*
 * Receives the result of loading one AudioItem: it hands the item and its result to the player's
 * onTrackLoaded, and on error it records the message only for reason codes -3 and -1.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101195_90e569525c$16 implements TrackLoader.ResultListener {
    final Audioplayer_1598101195_90e569525c mediaPlayer;
    final AudioItem audioItem;

    Audioplayer_1598101195_90e569525c$16(Audioplayer_1598101195_90e569525c mediaPlayer, AudioItem audioItem) {
        this.mediaPlayer = mediaPlayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        this.mediaPlayer.onTrackLoaded(this.audioItem, result);
    }

    @Override
    public final void onError(final String error, final int reason) {
        // Any other reason code leaves the player's previous trackErrorMessage unchanged.
        if (reason == -3 || reason == -1)
        mediaPlayer.trackErrorMessage = error;
    }
}
