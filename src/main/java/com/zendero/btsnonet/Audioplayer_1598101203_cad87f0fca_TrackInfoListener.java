/*
 * Receives a track info result and shows it in the activity: closes dialog 3, ends the lookup,
 * takes title and source from the item and artist, album and genre from the result, then applies
 * them and shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101203_cad87f0fca_TrackInfoListener implements TrackInfoListener {

    Audioplayer_1598101203_cad87f0fca_TrackInfoListener(Audioplayer_1598101203_cad87f0fca activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.finishTrackInfoLookup();
        activity.infoTitle = item.title;
        
        // A null result still leads to dialog 2, with artist, album and genre left empty.
        if (trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The comment field is always empty here.
        activity.infoComment = "";
        activity.infoSource = item.source;

        activity.applyTrackInfo();
        activity.trackInfoShown = true;
        activity.updateControls();
        activity.showDialog(2);
    }

    final Audioplayer_1598101203_cad87f0fca activity;
    final AudioItem item;
}
