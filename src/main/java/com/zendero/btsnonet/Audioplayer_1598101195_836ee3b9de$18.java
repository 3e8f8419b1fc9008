/*
 * Replaces dialog 3 with dialog 2 showing only the captured item's title and source, with artist,
 * album, year and comment cleared.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101195_836ee3b9de$18 implements Runnable {
    final Audioplayer_1598101195_836ee3b9de this$0;
    final AudioItem val$item;

    Audioplayer_1598101195_836ee3b9de$18(Audioplayer_1598101195_836ee3b9de this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1598101195_836ee3b9de.access$5300(this.this$0);
        // Unlike the TrackInfo listener, access$5500 runs here before the fields are filled and
        // before showingTrackInfo is set.
        Audioplayer_1598101195_836ee3b9de.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoSource = this.val$item.source;
        Audioplayer_1598101195_836ee3b9de.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
