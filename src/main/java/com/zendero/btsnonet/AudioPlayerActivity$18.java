package com.zendero.btsnonet;

/******************************************************************************/

final 
class AudioPlayerActivity$18 implements Runnable {
    
    final AudioPlayerActivity this$0;
    final AudioItem val$a;
    
    AudioPlayerActivity$18(final AudioPlayerActivity activity, final AudioItem item) {
    
        super();
        
        this.this$0 = activity;
        
        this.val$a = item;
    }
    
    /**
     * Shows the same dialog 2 as the track-info path, but with only title and URL. Artist, album,
     * year and comment are blanked.
     */
    @Override
    public final void run() {
        
        this$0.removeDialog(3);
        
        AudioPlayerActivity.access$5300(this$0);
        AudioPlayerActivity.access$5500(this$0);
        
        this$0.trackTitle = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackUrl = val$a.url;
        
        AudioPlayerActivity.access$5100(this$0);
        this$0.showingTrackInfo = true;
        
        this$0.showDialog(2);
    }
    
}

/******************************************************************************/
