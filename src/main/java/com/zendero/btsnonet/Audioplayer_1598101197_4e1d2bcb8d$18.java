/*
 * Gives the same display as the track info listener, but with artist, album and genre always
 * blank, for when no track info is available. Unlike that listener, it calls updateDialogState
 * before filling the fields and before marking data available.
 */
package com.zendero.btsnonet;

// Shows the track data without any extra track info.
final class Audioplayer_1598101197_4e1d2bcb8d$18 implements Runnable {
    final Audioplayer_1598101197_4e1d2bcb8d activity;
    final AudioItem item;

    Audioplayer_1598101197_4e1d2bcb8d$18(Audioplayer_1598101197_4e1d2bcb8d activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1598101197_4e1d2bcb8d.resetTrackState(activity);
        Audioplayer_1598101197_4e1d2bcb8d.updateDialogState(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackMessage = "";
        activity.trackDescription = item.description;
        Audioplayer_1598101197_4e1d2bcb8d.refreshTrackViews(activity);
        // Set after refreshTrackViews, just before the track data dialog is shown.
        activity.trackDataAvailable = true;
        activity.showDialog(2);
    }
}
