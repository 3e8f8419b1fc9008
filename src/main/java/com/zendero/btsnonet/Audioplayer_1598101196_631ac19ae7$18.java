/*
 * Shows the info dialog for one AudioItem without metadata: it closes dialog 3, cancels the
 * timeout and clears the request first, then fills only title and path, leaves artist, album,
 * genre and comment blank, and opens dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101196_631ac19ae7$18 implements Runnable {
    final Audioplayer_1598101196_631ac19ae7 this$0;
    final AudioItem val$item;

    Audioplayer_1598101196_631ac19ae7$18(Audioplayer_1598101196_631ac19ae7 outer, AudioItem audioitem) {
        this$0 = outer;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1598101196_631ac19ae7.cancelTrackInfoTimeout(this$0);
        Audioplayer_1598101196_631ac19ae7.clearTrackInfoRequest(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackPath = val$item.path;
        Audioplayer_1598101196_631ac19ae7.updateTrackInfo(this$0);
        this$0.trackInfoVisible = true;
        this$0.showDialog(2);
    }
}
