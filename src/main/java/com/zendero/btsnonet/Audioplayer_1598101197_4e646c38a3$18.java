/*
 * Fills the same dialog fields as the track-info listener with all tags blank and only title and
 * path taken from the item, then shows dialog 2. Unlike that listener, it calls access$5500 before
 * filling the fields.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101197_4e646c38a3$18 implements Runnable {
    final Audioplayer_1598101197_4e646c38a3 outer;
    final AudioItem item;

    Audioplayer_1598101197_4e646c38a3$18(Audioplayer_1598101197_4e646c38a3 outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1598101197_4e646c38a3.access$5300(outer);
        Audioplayer_1598101197_4e646c38a3.access$5500(outer);
        outer.dialogTitle = item.title;
        outer.dialogArtist = "";
        outer.dialogAlbum = "";
        outer.dialogYear = "";
        outer.dialogComment = "";
        outer.dialogPath = item.path;
        Audioplayer_1598101197_4e646c38a3.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
