/*
 * Fills the activity's track fields from the item and the fetched TrackInfo, then refreshes the
 * views and marks track data available. It then swaps the fetching dialog for the track data
 * dialog.
 */
package com.zendero.btsnonet;

// Listener that shows the track data.
final class Audioplayer_1598101197_4e1d2bcb8d$17 implements TrackInfoListener {
    final Audioplayer_1598101197_4e1d2bcb8d activity;
    final AudioItem item;

    Audioplayer_1598101197_4e1d2bcb8d$17(Audioplayer_1598101197_4e1d2bcb8d activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        // Dialog 3 shows that track info is being fetched.
        activity.removeDialog(3);
        Audioplayer_1598101197_4e1d2bcb8d.resetTrackState(activity);
        // Show the track title
        activity.trackTitle = item.title;
        // A null TrackInfo still shows the item's title and description, with artist, album and
        // genre left blank.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackMessage = "";
        activity.trackDescription = item.description;

        Audioplayer_1598101197_4e1d2bcb8d.refreshTrackViews(activity);

        // Set before updateDialogState runs. The Runnable that shows data without track info calls
        // updateDialogState before setting this flag.
        activity.trackDataAvailable = true;

        Audioplayer_1598101197_4e1d2bcb8d.updateDialogState(activity);
        // Dialog 2 shows the extended track data.
        activity.showDialog(2);
    }
}
