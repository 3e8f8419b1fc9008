/*
 * Runnable that shows dialog 2 for an item whose tags could not be had, after dismissing dialog 3;
 * only the item's title and URL fill the activity's track fields. Here prepareTrackInfoDialog runs
 * before the fields are written, while InfoDialogListener calls it after applyTrackInfo, so a
 * change to either helper must allow for both orders.
 */
package com.zendero.btsnonet;

/******************************************************************************/

final 
class NoInfoDialogRunnable implements Runnable {
    
    final AudioPlayerActivity activity;
    final AudioItem item;
    
    NoInfoDialogRunnable(final AudioPlayerActivity activity, final AudioItem item) {
    
        super();
        
        this.activity = activity;
        
        this.item = item;
    }
    
    /**
     * Shows the same dialog 2 as the track-info path, but with only title and URL. Artist, album,
     * year and comment are blanked.
     */
    @Override
    public final void run() {
        
        activity.removeDialog(3);
        
        AudioPlayerActivity.removeTrackInfoDialog(activity);
        AudioPlayerActivity.prepareTrackInfoDialog(activity);
        
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackUrl = item.url;
        
        AudioPlayerActivity.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        
        activity.showDialog(2);
    }
    
}

/******************************************************************************/
