/*
 * Fills the activity's track fields from a TrackInfo result for the captured item, marks the info
 * ready, dismisses loading and shows dialog 2, after removing dialog 3.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101194_744329d7fb$17 implements TrackInfoListener {
    final Audioplayer_1598101194_744329d7fb activity;
    final AudioItem item;

    Audioplayer_1598101194_744329d7fb$17(final Audioplayer_1598101194_744329d7fb activity,
                                         final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
		Audioplayer_1598101194_744329d7fb.clearTrackFields(activity);
        activity.trackLocation = item.location;
        // A null info still completes the flow: title, artist and album become empty strings,
        // while location and type always come from the item.
        if (info != null) {
            activity.trackTitle = info.title;
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
        } else {
            activity.trackTitle = "";
            activity.trackArtist = "";
            activity.trackAlbum = "";
        }
		activity.trackComment = "";
		activity.trackType = item.type;
        Audioplayer_1598101194_744329d7fb.refreshTrackView(activity);
        // Set only after refreshTrackView, so the flag turns true once the view already shows
        // these values.
        activity.trackInfoReady = true;
        Audioplayer_1598101194_744329d7fb.dismissLoading(activity);
        activity.showDialog(2);
    }
}
