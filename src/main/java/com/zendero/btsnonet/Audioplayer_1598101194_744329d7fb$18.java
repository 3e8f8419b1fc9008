/*
 * Fills the activity's track fields from the captured item alone, with title, artist, album and
 * comment empty, then marks the info ready and shows dialog 2. It reaches the same end state as
 * the TrackInfo listener given null info.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101194_744329d7fb$18 implements Runnable {
    final Audioplayer_1598101194_744329d7fb activity;
    final AudioItem item;
    Audioplayer_1598101194_744329d7fb$18(final Audioplayer_1598101194_744329d7fb activity,
                                         final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
		Audioplayer_1598101194_744329d7fb.clearTrackFields(activity);
		// Here dismissLoading runs before the fields are set, whereas the TrackInfo listener calls
		// it after refreshing the view.
		Audioplayer_1598101194_744329d7fb.dismissLoading(activity);
        activity.trackLocation = item.location;
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackComment = "";
		activity.trackType = item.type;
		Audioplayer_1598101194_744329d7fb.refreshTrackView(activity);
		activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
