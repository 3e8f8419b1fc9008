/*
 * Shows the info dialog for an item using only the item's own data: it closes dialog 3 and the
 * loading indicator, then sets the title and description from the item and empties the other
 * fields.
 */
package com.zendero.btsnonet;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity,
                             AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        AudioplayerActivity.hideLoadingIndicator(activity);
        // Unlike the track info listener, this prepares the dialog before the fields are filled.
        AudioplayerActivity.prepareTrackInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoSummary = "";
        activity.infoNotes = "";
        activity.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
