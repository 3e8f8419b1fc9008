/*
 * When track info arrives, dialog 3 is closed and the activity's track fields are filled from the
 * info, or blanked when the info is null; trackInfoShown is then set and dialog 2 is shown.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101210_acd87df095$17 implements TrackInfoListener {
    final Audioplayer_1598101210_acd87df095 this$0;
    final AudioItem val$a;

    Audioplayer_1598101210_acd87df095$17(Audioplayer_1598101210_acd87df095 activity, AudioItem item) {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        Audioplayer_1598101210_acd87df095.access$5300(this$0);
        // Title and filename always come from the item, and the comment is always cleared, whether
        // or not info is present.
        this$0.trackTitle = val$a.title;
        if (info != null) {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackGenre = info.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackFilename = val$a.filename;
        Audioplayer_1598101210_acd87df095.access$5100(this$0);
        this$0.trackInfoShown = true;
        // access$5500 runs only after the fields are filled and trackInfoShown is set.
        Audioplayer_1598101210_acd87df095.access$5500(this$0);
        this$0.showDialog(2);
    }
}
