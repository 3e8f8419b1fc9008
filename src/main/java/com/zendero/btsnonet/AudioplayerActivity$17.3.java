/*
 * When track info arrives, closes dialog 3 and the loading indicator, then fills the activity's
 * info fields from the item and the info and shows dialog 2.
 */
package com.zendero.btsnonet;

final class AudioplayerActivity$17 implements TrackInfoListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity activity,
                             AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        activity.removeDialog(3);
        AudioplayerActivity.hideLoadingIndicator(activity);
        activity.infoTitle = item.title;
        // A null info gives empty strings for artist, album and summary, so none of these fields
        // is left null.
        if (info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoSummary = info.summary;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoSummary = "";
        }
        // Notes are cleared on every call, and the description always comes from the item rather
        // than the info.
        activity.infoNotes = "";
        activity.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        AudioplayerActivity.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
