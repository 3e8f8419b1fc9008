/*
 * Track-info listener that removes dialog 3, fills the activity's info fields from the result and
 * from the item captured at creation, marks track info as shown, and then shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101204_820a16fe17$17 implements TrackInfoListener {
    final Audioplayer_1598101204_820a16fe17 outer;
    final AudioItem currentItem;

    Audioplayer_1598101204_820a16fe17$17(Audioplayer_1598101204_820a16fe17 activity,
                                         AudioItem currentItem) {
        this.outer = activity;
        this.currentItem = currentItem;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audioplayer_1598101204_820a16fe17.access$5300(this.outer);
        this.outer.infoName = this.currentItem.name;
        if (info != null) {
            this.outer.infoTitle = info.title;
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
        } else {
            // A null info still opens the dialog, with title, artist and album set to empty
            // strings so values from an earlier track do not remain.
            this.outer.infoTitle = "";
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
        }
        this.outer.infoComment = "";
        // Name and location always come from the captured item, not from info, so they are filled
        // even when info is null.
        this.outer.infoLocation = this.currentItem.location;
        Audioplayer_1598101204_820a16fe17.access$5100(this.outer);
        this.outer.trackInfoShown = true;
        Audioplayer_1598101204_820a16fe17.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
