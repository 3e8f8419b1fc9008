/*
 * Receives track info for one AudioItem, removes dialog 3, fills the activity's info fields and
 * shows dialog 2. The item supplies its title and file name, the TrackInfo supplies title, artist
 * and album, and the comment is always empty.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101199_aa4c92f6cf$17 implements TrackInfoListener {
    Audioplayer_1598101199_aa4c92f6cf$17(Audioplayer_1598101199_aa4c92f6cf audioplayer_1598101199_aa4c92f6cf, AudioItem audioitem) {
        this.activity = audioplayer_1598101199_aa4c92f6cf;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audioplayer_1598101199_aa4c92f6cf.access$5300(activity);
        activity.infoItemTitle = item.title;
        // A null result still opens the dialog, with empty tag fields instead of values left from
        // an earlier item.
        if (trackinfo != null) {
            activity.infoTitle = trackinfo.title;
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
        } else {
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        activity.infoComment = "";
        activity.infoFileName = item.fileName;
        Audioplayer_1598101199_aa4c92f6cf.access$5100(activity);
        activity.trackInfoLoaded = true;
        Audioplayer_1598101199_aa4c92f6cf.access$5500(activity);
        activity.showDialog(2);
    }

    final Audioplayer_1598101199_aa4c92f6cf activity;
    final AudioItem item;
}
