/*
 * Fills the activity's info fields for a captured audio item that has no track info: the title and
 * location come from the item, every other field is empty, and then the view is updated and dialog
 * 2 is shown. Unlike the track-info listener, it refreshes the display before the fields are set,
 * not after.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101201_25e2e52399$18 implements Runnable {
    final Audioplayer_1598101201_25e2e52399 activity;
    final AudioItem audioItem;

    Audioplayer_1598101201_25e2e52399$18(Audioplayer_1598101201_25e2e52399 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1598101201_25e2e52399.resetTrackState(this.activity);
        Audioplayer_1598101201_25e2e52399.refreshDisplay(this.activity);
        this.activity.infoTitle = this.audioItem.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.audioItem.location;
        Audioplayer_1598101201_25e2e52399.updateTrackView(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
