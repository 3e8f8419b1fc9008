/*
 * Handles arriving track metadata for one AudioItem. It removes dialog 3, clears the activity's
 * track-info timeout, and fills the activity's track fields from the item and the TrackInfo. It
 * then shows the info, marks it ready, refreshes the controls and shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101206_0d5c684079$17 implements TrackInfoListener
{
	final Audioplayer_1598101206_0d5c684079 activity;
	final AudioItem item;

	Audioplayer_1598101206_0d5c684079$17(Audioplayer_1598101206_0d5c684079 activity, AudioItem item)
	{
		this.activity = activity;
        this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);

        Audioplayer_1598101206_0d5c684079.clearTrackInfoTimeout(activity);
        activity.trackTitle = item.title;
        // A null TrackInfo still completes the flow, with empty artist, album and genre.
        if(trackInfo != null)
        {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        }
        else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        // The comment is always empty, and the title and path always come from the item, not from
        // TrackInfo.
        activity.trackComment = "";
        activity.trackPath = item.path;

        Audioplayer_1598101206_0d5c684079.showTrackInfo(activity);
        // The ready flag is set before refreshControls, so the refresh already sees the info as
        // available.
        activity.trackInfoReady = true;
        Audioplayer_1598101206_0d5c684079.refreshControls(activity);
        activity.showDialog(2);
    }
}
