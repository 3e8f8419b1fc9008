/*
 * Fills the activity's track-info fields once track info arrives for an item, then shows dialog 2.
 * Dialog 3 is removed first.
 */
package com.zendero.btsnonet;

final class Audioplayer_Activity$17 implements TrackInfoListener {
    final Audioplayer_Activity activity;
    final AudioItem item;

    Audioplayer_Activity$17(final Audioplayer_Activity activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before anything else, so it is gone even when the info turns out to
        // be null.
        this.activity.removeDialog(3);
        Audioplayer_Activity.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null trackInfo still opens the info dialog: artist, album and genre become empty
        // strings, and title and description still come from the item.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_Activity.access$5100(this.activity);
        // The flag is set only after every info field and access$5100 are done, so code reading
        // trackInfoReady sees complete fields.
        this.activity.trackInfoReady = true;
        Audioplayer_Activity.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
