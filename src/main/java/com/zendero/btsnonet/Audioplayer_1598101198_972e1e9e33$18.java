/*
 * Shows the track-info dialog for one item without any track metadata. It removes dialog 3, calls
 * two activity helpers, sets title and path from the item and blanks the other fields, then shows
 * dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101198_972e1e9e33$18 implements Runnable {
    final /* synthetic */ com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33 activity;
    final /* synthetic */ com.zendero.btsnonet.AudioItem item;
    
    Audioplayer_1598101198_972e1e9e33$18(com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33 activity, com.zendero.btsnonet.AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33.access$5300(this.activity);
        // Unlike the TrackInfoListener path, access$5500 runs here before the fields are written
        // and before showingTrackInfo is set.
        com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        // These are the same values the TrackInfoListener uses when its info is null.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
