/*
 * Fills the outer instance's info fields for one AudioItem once its TrackInfo arrives. Title and
 * path come from the item; artist, album and year come from the TrackInfo, or are empty when it is
 * null, and the comment is always empty. Once the fields are set it marks them ready and replaces
 * dialog 3 with dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101208_e0ef432ea9$17
        implements TrackInfoListener {

    Audioplayer_1598101208_e0ef432ea9$17(Audioplayer_1598101208_e0ef432ea9 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audioplayer_1598101208_e0ef432ea9.access$5300(this$0);
        this$0.infoTitle = item.title;

        // A null TrackInfo still leads to the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }

        this$0.infoComment = "";
        this$0.infoPath = item.path;
        Audioplayer_1598101208_e0ef432ea9.access$5100(this$0);
        // infoReady is set after access$5100 and before access$5500, and showDialog(2) comes last.
        this$0.infoReady = true;
        Audioplayer_1598101208_e0ef432ea9.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audioplayer_1598101208_e0ef432ea9 this$0;
    final AudioItem item;
}
