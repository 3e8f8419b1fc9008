/*
 * When track info arrives, removes dialog 3, fills the activity's track-info fields and opens
 * dialog 2. Title and description always come from the captured item. Artist, album and year come
 * from the result, or become empty strings when it is null, and the comment is always cleared.
 * access$5500 runs after trackInfoDialogShown is set.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101197_c40c9de48d$17
        implements TrackInfoListener {
    Audioplayer_1598101197_c40c9de48d$17(Audioplayer_1598101197_c40c9de48d audioplayer, AudioItem t_gResult) {
        activity = audioplayer;
        item = t_gResult;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audioplayer_1598101197_c40c9de48d.access$5300(activity);
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        Audioplayer_1598101197_c40c9de48d.access$5100(activity);
        activity.trackInfoDialogShown = true;
        Audioplayer_1598101197_c40c9de48d.access$5500(activity);
        activity.showDialog(2);
    }

    final Audioplayer_1598101197_c40c9de48d activity;
    final AudioItem item;
}
