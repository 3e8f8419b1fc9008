package com.zendero.btsnonet;

import android.widget.Toast;

/******************************************************************************/

final 
class AudioPlayerActivity$19 implements Runnable {
    
    final AudioPlayerActivity this$0;
    
    AudioPlayerActivity$19(final AudioPlayerActivity activity) {
    
        super();
        
        this.this$0 = activity;
    }
    
    @Override
    public final void run() {
        
        this$0.removeDialog(3);
        
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
    }
    
}

/******************************************************************************/
