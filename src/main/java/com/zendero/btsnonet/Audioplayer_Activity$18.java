/*
 * Opens the track-info dialog using only the item's own title and description, for when no track
 * info is available.
 */
package com.zendero.btsnonet;

final class Audioplayer_Activity$18 implements Runnable {
    final Audioplayer_Activity activity;
    final AudioItem item;

    Audioplayer_Activity$18(final Audioplayer_Activity activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
	public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_Activity.access$5300(this.activity);
        // Unlike the TrackInfoListener path, access$5500 runs here before the info fields are
        // filled.
        Audioplayer_Activity.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        // With no track info, artist, album, genre and comment are blanked so the dialog shows
        // none of them.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_Activity.access$5100(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
