/*
 * Fills the same track fields as the track-info listener, with the title and filename from the
 * item and the rest blank, then sets trackInfoShown and shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101210_acd87df095$18 implements Runnable {
    final Audioplayer_1598101210_acd87df095 this$0;
    final AudioItem val$a;

    Audioplayer_1598101210_acd87df095$18(Audioplayer_1598101210_acd87df095 activity, AudioItem item) {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1598101210_acd87df095.access$5300(this$0);
        // Unlike the track-info listener, access$5500 runs here before the fields are filled and
        // before trackInfoShown is set.
        Audioplayer_1598101210_acd87df095.access$5500(this$0);
        this$0.trackTitle = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackFilename = val$a.filename;
        Audioplayer_1598101210_acd87df095.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
