/*
 * Shows the info dialog for one AudioItem without any looked-up details, doing the same steps as
 * the track-info listener given null: title and path come from the item and every other field is
 * blank.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101210_a95594f04e$18 implements Runnable {
    final Audioplayer_1598101210_a95594f04e activity;
    final AudioItem audioItem;

    Audioplayer_1598101210_a95594f04e$18(Audioplayer_1598101210_a95594f04e
                                                       activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoTask();
        // Here updateControls runs before showingTrackInfo is set to true, whereas the track-info
        // listener calls it after.
        this.activity.updateControls();
        this.activity.infoTitle = this.audioItem.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.audioItem.path;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
