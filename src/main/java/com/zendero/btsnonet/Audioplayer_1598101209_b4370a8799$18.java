/*
 * Runnable that removes dialog 3 and shows dialog 2 for the captured item using only its title and
 * url, with artist, album, genre and comment blanked; it calls access$5500 before filling the
 * fields, whereas the TrackInfoListener in $17 calls it afterwards.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101209_b4370a8799$18 implements Runnable {
    Audioplayer_1598101209_b4370a8799$18(Audioplayer_1598101209_b4370a8799 audioplayer, final AudioItem item) {
        super();
        this$0 = audioplayer;
        val$item = item;
    }


    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1598101209_b4370a8799.access$5300(this$0);
        Audioplayer_1598101209_b4370a8799.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;
        Audioplayer_1598101209_b4370a8799.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1598101209_b4370a8799 this$0;
    final AudioItem val$item;
}
