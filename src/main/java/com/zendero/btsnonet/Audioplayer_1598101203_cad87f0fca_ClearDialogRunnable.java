/*
 * Runnable that closes dialog 3, ends the track info lookup and shows dialog 2 with only the
 * item's title and source filled in.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101203_cad87f0fca_ClearDialogRunnable implements Runnable {

    Audioplayer_1598101203_cad87f0fca_ClearDialogRunnable(Audioplayer_1598101203_cad87f0fca activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.finishTrackInfoLookup();
        activity.updateControls();
        activity.infoTitle = item.title;
        // Artist, album, genre and comment are blanked so no values from an earlier track carry
        // over.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoSource = item.source;
        // applyTrackInfo runs only after all six info fields are set.
        activity.applyTrackInfo();
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }

    final Audioplayer_1598101203_cad87f0fca activity;
    final AudioItem item;
}
