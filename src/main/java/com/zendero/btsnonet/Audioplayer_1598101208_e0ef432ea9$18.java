/*
 * Fills the same info fields for one AudioItem with no track data: title and path from the item,
 * every other field empty, then marks them ready and replaces dialog 3 with dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101208_e0ef432ea9$18 implements Runnable {

    Audioplayer_1598101208_e0ef432ea9$18(Audioplayer_1598101208_e0ef432ea9 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1598101208_e0ef432ea9.access$5300(this$0);
        // Unlike the TrackInfo listener, this calls access$5500 before filling the fields and
        // before infoReady is set.
        Audioplayer_1598101208_e0ef432ea9.access$5500(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        Audioplayer_1598101208_e0ef432ea9.access$5100(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1598101208_e0ef432ea9 this$0;
    final AudioItem item;
}
