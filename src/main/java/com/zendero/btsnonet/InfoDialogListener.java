/*
 * Callback for a track whose tags have been read: it dismisses managed dialog 3, fills the
 * activity's track fields from the tags and the item, and shows managed dialog 2. The order inside
 * onTrackInfo is fixed: every track field is written before applyTrackInfo runs, and
 * applyTrackInfo and prepareTrackInfoDialog both run before showDialog(2).
 */
package com.zendero.btsnonet;

/******************************************************************************/

final class InfoDialogListener implements TrackInfoListener {
    
    /**
     * The screen whose track fields and dialogs are changed; item supplies the title and URL, the
     * only values that never come from the tags.
     */
    final AudioPlayerActivity activity;
    final AudioItem item;
    
    InfoDialogListener(
        final AudioPlayerActivity activity,
        final AudioItem item) {
        
        super();
        
        this.activity = activity;
        
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        
        AudioPlayerActivity.removeTrackInfoDialog(this.activity);

        activity.trackTitle = item.title;
        
        // Without track info, artist, album and year become empty strings rather than keeping the
        // previous track's values.
        if (trackInfo != null) {
        
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
        
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        
        // Always cleared, since TrackInfo supplies no comment here.
        activity.trackComment = "";
        activity.trackUrl = item.url;
        
        // Runs only after all six fields hold this track's values, so it never sees old and new
        // tags mixed.
        AudioPlayerActivity.applyTrackInfo(activity);
        // Set before showDialog(2), so the flag is already true while the dialog is being created.
        activity.showingTrackInfo = true;
        
        AudioPlayerActivity.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
    
}

/******************************************************************************/
