/*
 * A Runnable that shows the info dialog for one item without track details: title and description
 * come from the item, every other info field is blanked, then hasTrackInfo is set and dialog 2
 * shown.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101198_f79333b65e$18 implements Runnable {

    final Audioplayer_1598101198_f79333b65e this$0;

    final AudioItem val$item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1598101198_f79333b65e.access$5300(this$0);
        // Unlike the TrackInfoListener path, access$5500 runs here before the fields are filled
        // rather than after.
        Audioplayer_1598101198_f79333b65e.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1598101198_f79333b65e.access$5100(this$0);
        this$0.hasTrackInfo = true;
        this$0.showDialog(2);
    }

    Audioplayer_1598101198_f79333b65e$18(Audioplayer_1598101198_f79333b65e audioplayer_1598101198_f79333b65e, AudioItem audioitem) {
        this$0 = audioplayer_1598101198_f79333b65e;
        val$item = audioitem;
    }
}
