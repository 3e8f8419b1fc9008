/*
 * Shows the info dialog for one AudioItem without fetched track info: artist, album, genre and
 * comment are blanked, and only the item's title and URL are filled.
 */
package com.zendero.btsnonet;

final class AudioItemInfoRunnable implements Runnable {

    final Audioplayer_1598101204_b2b7ee5419 outer;
    final AudioItem item;

    AudioItemInfoRunnable(Audioplayer_1598101204_b2b7ee5419 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1598101204_b2b7ee5419.access$5300(outer);
        // Unlike AudioItemInfoListener, this outer helper runs before the info fields are filled,
        // not after.
        Audioplayer_1598101204_b2b7ee5419.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audioplayer_1598101204_b2b7ee5419.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
