/*
 * Receives the outcome of loading a track for one AudioItem on behalf of its owner, forwarding
 * results together with that item and keeping only some error messages.
 */
package com.zendero.btsnonet;

/**
 * Callback for when track is loaded
 */
final class TrackLoadCallback implements TrackLoader.ResultListener {
    final Audioplayer_1598101209_70b6b61762 owner;
    final AudioItem item;
    TrackLoadCallback(Audioplayer_1598101209_70b6b61762 audioplayer, AudioItem audioItem)
    {
        owner = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        // Passes the owner, the item this callback was built with, and the result to access$3300.
        com.zendero.btsnonet.Audioplayer_1598101209_70b6b61762.access$3300(owner, item, result);
    }

    @Override
    public final void onError(String message, int reason)
    {
        // Only reasons -3 and -1 store the message in owner.errorMessage; any other reason is
        // ignored.
        if (reason == -3 || reason == -1)
        {
            owner.errorMessage = message;
        }
    }
}
