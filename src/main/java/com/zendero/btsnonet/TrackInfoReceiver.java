package com.zendero.btsnonet;

/**
 * A class that will handle track information fetched
 * 
 */
final class TrackInfoReceiver implements TrackInfoListener {
    /**
     * Reference to outer class
     */
    final Audioplayer_1598101195_84a38864ca this$0;

    /**
     * The audio track associated with this track info receiver
     */
    final AudioItem item;

    /**
     * Creates the track info receiver with the track as argument
     * 
     * @param this$0 reference to the outer class
     * @param item the audio item being handled by this instance
     */
    TrackInfoReceiver(Audioplayer_1598101195_84a38864ca this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    /**
     * This method should be called to pass the track information fetched to this instance
     * 
     * @param trackInfo the track information fetched, or null
     */
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // closing the progress dialog
        this$0.removeDialog(3);
        // Clears the previous track's fields so none of them carry over into this dialog.
        this$0.clearTrackDetails();

        // displaying track details dialog
        this$0.trackTitle = item.title;
        if (trackInfo != null) {
            this$0.trackAlbum = trackInfo.album; // storing album
            this$0.trackArtist = trackInfo.artist; // storing artist
            this$0.trackYear = trackInfo.year; // storing year
        } else {
            // Without track info the fields are blank rather than left over from another track.
            this$0.trackAlbum = "";
            this$0.trackArtist = "";
            this$0.trackYear = "";
        }
        // Genre is always blank, even when track info is present.
        this$0.trackGenre = ""; // storing genre
        this$0.trackDescription = item.description; // storing description
        // The details are filled in before showDialog, so the dialog opens with the current
        // values.
        this$0.updateTrackDetails();
        this$0.trackDetailsShown = true;
        this$0.stopTrackInfoLoading();
        this$0.showDialog(2);
    }
}
