/*
 * Binds one player and one audio item to a load task. Every result is handed on with that item to
 * the player's handleConnectionError, while errors only record their message on the player.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101200_21d4150332$16 implements LoadTask.ResultListener {
    final /* synthetic */ Audioplayer_1598101200_21d4150332 audioplayer;
    final /* synthetic */ AudioItem audioItem;

    Audioplayer_1598101200_21d4150332$16(Audioplayer_1598101200_21d4150332 audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
       // The result's content is not inspected here. The captured item goes with it.
       audioplayer.handleConnectionError(audioItem,result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // only these two error codes keep the message
        if ((errorCode == -3) || (errorCode == -1)) {
            audioplayer.lastErrorMessage = message;
        }
    }
}
