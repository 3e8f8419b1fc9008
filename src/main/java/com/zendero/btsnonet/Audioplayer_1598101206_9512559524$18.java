/*
 * Runnable that shows track info for one item with no looked-up details, closing dialog 3,
 * stopping the lookup and opening dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101206_9512559524$18 implements Runnable {
    final Audioplayer_1598101206_9512559524 audioplayer;
    final AudioItem item;

    Audioplayer_1598101206_9512559524$18(Audioplayer_1598101206_9512559524 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        audioplayer.cancelTrackInfoTask();
        audioplayer.clearTrackInfoCallbacks();
        audioplayer.infoTitle = item.title;
        // Only title and location come from the item; the other fields are blanked, as when the
        // track info listener gets null.
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoLocation = item.location;
        audioplayer.updateTrackInfoViews();
        audioplayer.trackInfoAvailable = true;
        audioplayer.showDialog(2);
    }
}
