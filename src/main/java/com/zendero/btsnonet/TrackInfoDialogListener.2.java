/*
 * Receives fetched TrackInfo and fills the activity's info fields before showing dialog 2. The
 * title and details come from the AudioItem and the three texts come from the TrackInfo.
 */
package com.zendero.btsnonet;

final class TrackInfoDialogListener implements TrackInfoListener {
    final AudioPlayerActivity activity;
    final AudioItem item;

    TrackInfoDialogListener(final AudioPlayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        AudioPlayerActivity.access$5300(activity);
        activity.infoTitle = item.title;
        if (trackInfo != null) {
            activity.infoPrimaryText = trackInfo.primaryText;
            activity.infoSecondaryText = trackInfo.secondaryText;
            activity.infoExtraText = trackInfo.extraText;
        } else {
            activity.infoPrimaryText = "";
            activity.infoSecondaryText = "";
            activity.infoExtraText = "";
        }
        activity.infoNote = "";
        activity.infoDetails = item.details;
        AudioPlayerActivity.access$5100(activity);
        activity.infoRequested = true;
        AudioPlayerActivity.access$5500(activity);
        activity.showDialog(2);
    }
}
