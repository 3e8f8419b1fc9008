/*
 * Listener for one item's track load that keeps the activity and item given at construction. It
 * forwards each result, together with both, to the activity's static helper access$3300, and
 * stores some status messages on the activity.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101198_972e1e9e33$16 implements com.zendero.btsnonet.TrackLoader.ResultListener {
    final /* synthetic */ com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33 activity;
    final /* synthetic */ com.zendero.btsnonet.AudioItem item;
    
    Audioplayer_1598101198_972e1e9e33$16(com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33 activity, com.zendero.btsnonet.AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(com.zendero.btsnonet.LoadResult result) {
        com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33.access$3300(this.activity, this.item, result);
    }
    
    @Override
    public final void onStatus(String s, int i) {
        // Only status codes -3 and -1 write the message into trackLoadError; any other code leaves
        // it unchanged.
        if ((i == -3) || (i == -1)) {
            this.activity.trackLoadError = s;
        }
    }
}
