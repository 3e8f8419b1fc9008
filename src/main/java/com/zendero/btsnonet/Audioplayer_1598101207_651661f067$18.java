/*
 * Fallback that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * blanking every other track field.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101207_651661f067$18 implements Runnable {
    final Audioplayer_1598101207_651661f067 activity;
    final AudioItem audioItem;

    Audioplayer_1598101207_651661f067$18(Audioplayer_1598101207_651661f067 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1598101207_651661f067.access$5300(activity);
        // Here access$5500 runs before the fields are filled, while the track-info listener calls
        // it after setting them.
        Audioplayer_1598101207_651661f067.access$5500(activity);
        activity.trackTitle = this.audioItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackDescription = this.audioItem.description;
        Audioplayer_1598101207_651661f067.access$5100(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
