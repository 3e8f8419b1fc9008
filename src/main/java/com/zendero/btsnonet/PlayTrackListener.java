/*
 * Adapter from AudioItemLoader's callbacks for one item to the activity: a result, whatever its
 * path, goes on to onTrackLoaded with this activity and item, and an error only leaves its message
 * behind.
 */
package com.zendero.btsnonet;

/******************************************************************************/

final 
class PlayTrackListener implements 
      AudioItemLoader.Listener {
    
    /**
     * Listener tied to one activity and one item.
     */
    final AudioPlayerActivity activity;
    final AudioItem item;
    
    PlayTrackListener(final AudioPlayerActivity activity, final AudioItem item) {
    
        super();
        
        this.activity = activity;
        
        this.item = item;
    }
    
    @Override
    public final void onResult(final LoadResult result) {
        
        AudioPlayerActivity.onTrackLoaded(this.activity, this.item, result);
    }
    
    @Override
    public final void onError(final String message, final int errno) {
        
        // Only ERROR_NO_NETWORK and ERROR_DOWNLOAD keep the message. All other codes are dropped
        // silently.
        if (errno == AudioItemLoader.ERROR_NO_NETWORK ||
            errno == AudioItemLoader.ERROR_DOWNLOAD) {
            
            // Overwrites any earlier message; onResult does not clear it.
            activity.lastErrorMessage = message;
        }
    }    
}
