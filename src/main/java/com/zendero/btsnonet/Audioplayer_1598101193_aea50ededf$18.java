/*
 * Shows the track dialog with only the item's title and path, with every other track field
 * emptied. Unlike the TrackInfoListener in $17, access$5500 is called before the fields are set
 * rather than after.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101193_aea50ededf$18 implements Runnable {
    final Audioplayer_1598101193_aea50ededf this$0;
    final AudioItem val$item;

    Audioplayer_1598101193_aea50ededf$18(Audioplayer_1598101193_aea50ededf activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1598101193_aea50ededf.access$5300(this$0);
        Audioplayer_1598101193_aea50ededf.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackPath = val$item.path;
        Audioplayer_1598101193_aea50ededf.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
