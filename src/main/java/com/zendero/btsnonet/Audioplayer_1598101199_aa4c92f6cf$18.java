/*
 * Shows the info dialog for one AudioItem with no tag data: it removes dialog 3, sets the item's
 * title and file name, empties title, artist, album and comment, marks the info loaded and opens
 * dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101199_aa4c92f6cf$18 implements Runnable {
    Audioplayer_1598101199_aa4c92f6cf$18(Audioplayer_1598101199_aa4c92f6cf audioplayer_1598101199_aa4c92f6cf, AudioItem audioitem) {
        this.activity = audioplayer_1598101199_aa4c92f6cf;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1598101199_aa4c92f6cf.access$5300(activity);
        // Unlike the TrackInfoListener version, access$5500 runs here before the fields are
        // filled.
        Audioplayer_1598101199_aa4c92f6cf.access$5500(activity);
        activity.infoItemTitle = item.title;
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoFileName = item.fileName;
        Audioplayer_1598101199_aa4c92f6cf.access$5100(activity);
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }

    final Audioplayer_1598101199_aa4c92f6cf activity;
    final AudioItem item;
}
