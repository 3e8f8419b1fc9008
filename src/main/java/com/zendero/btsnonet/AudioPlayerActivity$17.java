package com.zendero.btsnonet;

/******************************************************************************/

final class AudioPlayerActivity$17 implements TrackInfoListener {
    
    final AudioPlayerActivity this$0;
    final AudioItem val$a;
    
    AudioPlayerActivity$17(
        final AudioPlayerActivity activity,
        final AudioItem item) {
        
        super();
        
        this.this$0 = activity;
        
        this.val$a = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        
        AudioPlayerActivity.access$5300(this.this$0);

        this$0.trackTitle = val$a.title;
        
        // Without track info, artist, album and year become empty strings rather than keeping the
        // previous track's values.
        if (trackInfo != null) {
        
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        } else {
        
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        
        // Always cleared, since TrackInfo supplies no comment here.
        this$0.trackComment = "";
        this$0.trackUrl = val$a.url;
        
        AudioPlayerActivity.access$5100(this$0);
        // Set before showDialog(2), so the flag is already true while the dialog is being created.
        this$0.showingTrackInfo = true;
        
        AudioPlayerActivity.access$5500(this$0);
        this$0.showDialog(2);
    }
    
}

/******************************************************************************/
