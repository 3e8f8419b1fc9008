/*
 * Passes track-loading outcomes back to the owner: a result is handed on together with the
 * captured item, while an error only records its message on the owner.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101207_9b52f84851$16 implements TrackLoader.ResultListener {
    final Audioplayer_1598101207_9b52f84851 owner;
    final AudioItem val$item;

    Audioplayer_1598101207_9b52f84851$16(final Audioplayer_1598101207_9b52f84851 Audioplayer_1598101207_9b52f84851, final AudioItem val$item) {
        this.owner = Audioplayer_1598101207_9b52f84851;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final LoadResult result) {
        Audioplayer_1598101207_9b52f84851.access$3300(this.owner, this.val$item, result);
    }
    
    @Override
    public final void onError(final String error, final int result) {
        // Only codes -3 and -1 store the message; any other code, for example -2, returns here and
        // leaves the owner's errorMessage unchanged.
        if (result != -3 && result != -1) return;
        this.owner.errorMessage = error;
    }
}
