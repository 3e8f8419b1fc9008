/*
 * Fills the activity's track-info fields for one item when its track info arrives, then shows
 * dialog 2. Title and path always come from the item, and artist, album and genre come from the
 * info when there is any. The flags and helper calls run in a fixed order.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101198_972e1e9e33$17 implements com.zendero.btsnonet.TrackInfoListener {
    final /* synthetic */ com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33 activity;
    final /* synthetic */ com.zendero.btsnonet.AudioItem item;
    
    Audioplayer_1598101198_972e1e9e33$17(com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33 activity, com.zendero.btsnonet.AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(com.zendero.btsnonet.TrackInfo info) {
        // Dialog 3 is removed and access$5300 is called before any field is written.
        this.activity.removeDialog(3);
        com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        label0: {
            label1: {
                // A null info sets artist, album and genre to empty strings, so no values remain
                // from a previously shown track; comment is blanked in both cases.
                if (info == null) {
                    break label1;
                } else {
                    this.activity.infoArtist = info.artist;
                    this.activity.infoAlbum = info.album;
                    this.activity.infoGenre = info.genre;
                    break label0;
                }
            }
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33.access$5100(this.activity);
        // showingTrackInfo is set after access$5100 and before access$5500 and showDialog(2) run.
        this.activity.showingTrackInfo = true;
        com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
