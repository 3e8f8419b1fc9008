package com.zendero.btsnonet;

// Listener that passes the track load result to the player
// and remembers the description of certain errors.
final class Audioplayer_1598101197_4e1d2bcb8d$16 implements TrackLoader.ResultListener {
    final Audioplayer_1598101197_4e1d2bcb8d activity;
    final AudioItem item;

    Audioplayer_1598101197_4e1d2bcb8d$16(Audioplayer_1598101197_4e1d2bcb8d activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        // The result is passed on unchanged.
        Audioplayer_1598101197_4e1d2bcb8d.handleTrackResult(activity, item, loadResult);
    }

    @Override
    public final void onError(String description,
                              int errorCode) {
        // Only codes -3 and -1 keep their description. Other codes are dropped, and
        // lastErrorDescription keeps its earlier value.
        if (errorCode == -3 ||
            errorCode == -1) {
            activity.lastErrorDescription = description;
        }
    }
}
