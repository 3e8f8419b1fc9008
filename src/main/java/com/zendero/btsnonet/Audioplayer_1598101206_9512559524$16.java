/*
 * Forwards a track loader's callbacks for one audio item to the player, so each load result
 * arrives paired with the item it was requested for.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101206_9512559524$16 implements Audioplayer_1598101206_9512559524_TrackLoader.ResultListener {
    final Audioplayer_1598101206_9512559524 audioplayer;
    final AudioItem item;

    Audioplayer_1598101206_9512559524$16(Audioplayer_1598101206_9512559524 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onResult(Audioplayer_1598101206_9512559524_LoadResult loadResult) {
        audioplayer.onTrackLoaded(item, loadResult);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 record the message; any other code is dropped and the previous
        // trackErrorMessage stays.
        if (code == -3) {
            audioplayer.trackErrorMessage = message;
        } else if (code == -1) {
            audioplayer.trackErrorMessage = message;
        }
    }
}
