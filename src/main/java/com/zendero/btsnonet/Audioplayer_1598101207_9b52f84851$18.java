/*
 * Shows track info for the captured item when no TrackInfo is available: title, artist, album and
 * note are blanked, and only source and name come from the item before dialog 2 is shown.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101207_9b52f84851$18 implements Runnable {
    final Audioplayer_1598101207_9b52f84851 owner;
    final AudioItem val$item;

    Audioplayer_1598101207_9b52f84851$18(final Audioplayer_1598101207_9b52f84851 Audioplayer_1598101207_9b52f84851, final AudioItem val$item) {
        this.owner = Audioplayer_1598101207_9b52f84851;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1598101207_9b52f84851.access$5300(this.owner);
        // The order differs from the TrackInfo listener: access$5500 runs here before the info
        // fields are assigned and before trackInfoShown is set.
        Audioplayer_1598101207_9b52f84851.access$5500(this.owner);
        this.owner.infoSource = this.val$item.source;
        this.owner.infoTitle = "";
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoNote = "";
        this.owner.infoName = this.val$item.name;
        Audioplayer_1598101207_9b52f84851.access$5100(this.owner);
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
    }
}
