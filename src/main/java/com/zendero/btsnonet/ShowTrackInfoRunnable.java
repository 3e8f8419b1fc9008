package com.zendero.btsnonet;

/**
 * A runnable class used to display details of an audio track
 * 
 */
final class ShowTrackInfoRunnable implements Runnable {
    /**
     * Reference to outer class
     */
    final Audioplayer_1598101195_84a38864ca this$0;

    /**
     * The audio track whose details to display
     */
    final AudioItem item;

    /**
     * Constructs the track details display runnable using the track passed
     * 
     * @param this$0 reference to the outer class
     * @param item the audio track whose details to display
     */
    ShowTrackInfoRunnable(Audioplayer_1598101195_84a38864ca this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    /**
     * Displays the track details without additional track information
     */
    @Override
    public final void run() {
        // closing the progress dialog
        this$0.removeDialog(3);

        // This matches TrackInfoReceiver with no track info, except that loading is stopped before
        // the fields are filled.
        this$0.clearTrackDetails();
        this$0.stopTrackInfoLoading();

        // displaying track details dialog
        this$0.trackTitle = item.title;
        this$0.trackAlbum = ""; // storing album
        this$0.trackArtist = ""; // storing artist
        this$0.trackYear = ""; // storing year
        this$0.trackGenre = ""; // storing genre
        this$0.trackDescription = item.description; // storing description
        this$0.updateTrackDetails();
        this$0.trackDetailsShown = true;
        // The fields are set and updated first, so the dialog shows this item's details.
        this$0.showDialog(2);
    }
}
