/*
 * Handles track information for the captured item. It removes dialog 3, fills the activity's
 * title, artist, album, year, comment and path fields, marks the info as shown, and opens dialog
 * 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101193_aea50ededf$17 implements TrackInfoListener {
    final Audioplayer_1598101193_aea50ededf this$0;
    final AudioItem val$item;

    Audioplayer_1598101193_aea50ededf$17(Audioplayer_1598101193_aea50ededf activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audioplayer_1598101193_aea50ededf.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        // A null trackInfo sets artist, album and year to empty strings instead of null. The
        // comment field is always cleared.
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackComment = "";
        this$0.trackPath = val$item.path;
        Audioplayer_1598101193_aea50ededf.access$5100(this$0);
        this$0.trackInfoShown = true;
        Audioplayer_1598101193_aea50ededf.access$5500(this$0);
        this$0.showDialog(2);
    }
}
