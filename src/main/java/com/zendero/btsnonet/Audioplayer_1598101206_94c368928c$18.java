/*
 * Shows the track dialog without any looked-up info: artist, album, genre and extra are set to
 * empty strings, the title and description come from the captured item, and dialog 3 is replaced
 * by dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101206_94c368928c$18 implements Runnable {
    final /* synthetic */ Audioplayer_1598101206_94c368928c activity;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1598101206_94c368928c$18(Audioplayer_1598101206_94c368928c audioplayer_1598101206_94c368928c, AudioItem audioItem) {
        this.activity = audioplayer_1598101206_94c368928c;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity._removeAlbumArt();
        // Unlike the info listener, album art is loaded here before the info fields are set and
        // the details updated.
        this.activity.loadAlbumArt();
        this.activity.infoTitle = this.val$item.title;
        this.activity.infoAlbum = "";
        this.activity.infoArtist = "";
        this.activity.infoGenre = "";
        this.activity.infoExtra = "";
        this.activity.infoDescription = this.val$item.description;
        this.activity.updateTrackDetails();
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
