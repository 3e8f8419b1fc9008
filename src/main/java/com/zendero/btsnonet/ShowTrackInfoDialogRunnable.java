/*
 * Shows the activity's track info dialog using only the AudioItem's title and details, with the
 * primary, secondary, extra and note texts left blank.
 */
package com.zendero.btsnonet;

final class ShowTrackInfoDialogRunnable implements Runnable {
    final AudioPlayerActivity activity;
    final AudioItem item;

    ShowTrackInfoDialogRunnable(final AudioPlayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Here access$5500 runs before the fields are set; TrackInfoDialogListener calls it after
        // setting infoRequested.
        activity.removeDialog(3);
        AudioPlayerActivity.access$5300(activity);
        AudioPlayerActivity.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoPrimaryText = "";
        activity.infoSecondaryText = "";
        activity.infoExtraText = "";
        activity.infoNote = "";
        activity.infoDetails = item.details;
        AudioPlayerActivity.access$5100(activity);
        activity.infoRequested = true;
        activity.showDialog(2);
    }
}
