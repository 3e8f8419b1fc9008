/*
 * Shows the track info dialog for one AudioItem with no retrieved details. Title and URL come from
 * the item, and artist, album, genre and comment are set to empty strings.
 */
package com.zendero.btsnonet;

/**
 * Shows the track info dialog without any retrieved track info.
 */
final class Audioplayer_1598101204_bacd932450$18 implements Runnable {

    final Audioplayer_1598101204_bacd932450 this$0;

    final AudioItem item;

    Audioplayer_1598101204_bacd932450$18(Audioplayer_1598101204_bacd932450 audioplayer,AudioItem item) {
        this.this$0 = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1598101204_bacd932450.access$5300(this.this$0);
        // Here access$5500 runs before the info fields are filled. In
        // Audioplayer_1598101204_bacd932450$17 it runs after access$5100.
        Audioplayer_1598101204_bacd932450.access$5500(this.this$0);
        this.this$0.infoTitle = this.item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.item.url;
        Audioplayer_1598101204_bacd932450.access$5100(this.this$0);
        // As in the retrieved-info path, the flag is set before showDialog(2) is called.
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
