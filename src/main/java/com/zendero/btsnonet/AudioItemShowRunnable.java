/*
 * Runnable that shows details for one AudioItem using only the item's own title and description.
 * It closes dialog 3, hides progress and refreshes the views, clears artist, album, genre and
 * comment, then applies the fields, marks the info ready and opens dialog 2.
 */
package com.zendero.btsnonet;

final class AudioItemShowRunnable implements Runnable {

    final Audioplayer_1598101195_507a7068aa outer;
    final AudioItem item;

    AudioItemShowRunnable(
        Audioplayer_1598101195_507a7068aa audioplayer,
        AudioItem item) {

        this.outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideProgress();
        outer.refreshViews();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.applyTrackInfo();
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
