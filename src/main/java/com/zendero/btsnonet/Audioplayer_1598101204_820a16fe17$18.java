/*
 * Runnable that opens the track info dialog for the captured item with only name and location
 * filled and every other info field empty.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101204_820a16fe17$18 implements Runnable {
    final Audioplayer_1598101204_820a16fe17 outer;
    final AudioItem currentItem;

    Audioplayer_1598101204_820a16fe17$18(Audioplayer_1598101204_820a16fe17 activity,
                                         AudioItem currentItem) {
        this.outer = activity;
        this.currentItem = currentItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Unlike the TrackInfoListener in $17, access$5500 runs here before the info fields are
        // assigned and before trackInfoShown is set.
        Audioplayer_1598101204_820a16fe17.access$5300(this.outer);
        Audioplayer_1598101204_820a16fe17.access$5500(this.outer);
        this.outer.infoName = this.currentItem.name;
        this.outer.infoTitle = "";
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoComment = "";
        this.outer.infoLocation = this.currentItem.location;
        Audioplayer_1598101204_820a16fe17.access$5100(this.outer);
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
