/*
 * Shows the track-info dialog without fetched details. It removes dialog 3, calls access$5300 and
 * access$5500, fills title and description from the captured item, and clears artist, album, year
 * and comment. It then calls access$5100, marks the dialog shown and opens dialog 2. Unlike the
 * listener version, access$5500 runs before the fields are filled.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101197_c40c9de48d$18
        implements Runnable {
    Audioplayer_1598101197_c40c9de48d$18(Audioplayer_1598101197_c40c9de48d audioplayer, AudioItem t_gResult) {
        activity = audioplayer;
        item = t_gResult;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1598101197_c40c9de48d.access$5300(activity);
        Audioplayer_1598101197_c40c9de48d.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        Audioplayer_1598101197_c40c9de48d.access$5100(activity);
        activity.trackInfoDialogShown = true;
        activity.showDialog(2);
    }

    final Audioplayer_1598101197_c40c9de48d activity;
    final AudioItem item;
}
