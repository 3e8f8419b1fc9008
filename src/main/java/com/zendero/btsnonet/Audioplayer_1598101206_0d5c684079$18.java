/*
 * Runnable that finishes the track-info flow without metadata. It fills the activity's fields from
 * the item's title and path and sets every other field to the empty string, then shows dialog 2
 * just like the TrackInfo callback.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101206_0d5c684079$18 implements Runnable
{
	final Audioplayer_1598101206_0d5c684079 activity;
	final AudioItem item;

	Audioplayer_1598101206_0d5c684079$18(Audioplayer_1598101206_0d5c684079 activity, AudioItem item)
	{
		this.activity = activity;
        this.item = item;
	}

    @Override
    public final void run()
    {
        activity.removeDialog(3);

        Audioplayer_1598101206_0d5c684079.clearTrackInfoTimeout(activity);
        // Unlike the TrackInfo callback, the controls refresh here before trackInfoReady is set,
        // so they see the flag's earlier value.
        Audioplayer_1598101206_0d5c684079.refreshControls(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = item.path;

        Audioplayer_1598101206_0d5c684079.showTrackInfo(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
