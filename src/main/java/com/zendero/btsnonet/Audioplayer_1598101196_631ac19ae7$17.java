/*
 * Handles track info for one AudioItem: closes dialog 3, cancels the pending timeout, copies the
 * item's title and path into the player, refreshes the info, marks it visible, clears the request
 * and opens dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101196_631ac19ae7$17 implements TrackInfoListener {
    final Audioplayer_1598101196_631ac19ae7 this$0;
    final AudioItem val$item;

    Audioplayer_1598101196_631ac19ae7$17(Audioplayer_1598101196_631ac19ae7 outer, AudioItem audioitem) {
        this$0 = outer;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audioplayer_1598101196_631ac19ae7.cancelTrackInfoTimeout(this$0);
        this$0.trackTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else {
            // A null trackinfo still opens the dialog, with blank artist, album and genre; the
            // comment is always blank.
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackPath = val$item.path;
        Audioplayer_1598101196_631ac19ae7.updateTrackInfo(this$0);
        this$0.trackInfoVisible = true;
        Audioplayer_1598101196_631ac19ae7.clearTrackInfoRequest(this$0);
        this$0.showDialog(2);
    }
}
