/*
 * Receives the outcome of loading one item's track for its owner player: it records the file path
 * for two result codes and passes the load result, with the item, to the owner's static helper.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101198_83b2f00e6b$16 implements TrackLoader.ResultListener {

    Audioplayer_1598101198_83b2f00e6b$16(final Audioplayer_1598101198_83b2f00e6b audioplayer, final AudioItem item) {
        this.owner = audioplayer;
        this.item = item;
    }
    @Override
    public final void onResult(final String filepathName, final int resultCode) {

        // keep the path only for these result codes
        if(resultCode == -3 || resultCode == -1) {
            owner.lastFailedPath = filepathName;
        }
    }

    @Override
    public final void onTrackLoaded(final LoadResult loadResult) {
        Audioplayer_1598101198_83b2f00e6b.access$3300(owner, item, loadResult);
    }

    final Audioplayer_1598101198_83b2f00e6b owner;
    final AudioItem item;
}
