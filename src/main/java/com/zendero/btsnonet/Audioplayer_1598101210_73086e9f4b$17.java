/*
 * Turns a track-info reply into the activity's about data. It closes dialog 3, ends the pending
 * request, fills the about fields and shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101210_73086e9f4b$17 implements TrackInfoListener {
    /**
     * The enclosing activity.
     */
    final Audioplayer_1598101210_73086e9f4b activity;
    final AudioItem audioItem;

    Audioplayer_1598101210_73086e9f4b$17(final Audioplayer_1598101210_73086e9f4b outerScope,
        final AudioItem v) {
        activity = outerScope;
        audioItem = v;

    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
        Audioplayer_1598101210_73086e9f4b.finishTrackInfoRequest(activity);

        activity.aboutName = audioItem.name;
        // A null info still shows the about dialog, with blank title, artist and album.
        if (info != null) {
            activity.aboutTitle = info.title;
            activity.aboutArtist = info.artist;
            activity.aboutAlbum = info.album;
        } else {
            activity.aboutTitle = "";
            activity.aboutArtist = "";
            activity.aboutAlbum = "";
        }
        // The comment is always cleared, even when info is present.
        activity.aboutComment = "";

        activity.aboutLocation = audioItem.location;

        // The about text is rebuilt before views refresh and dialog 2 opens, so both show the new
        // fields.
        Audioplayer_1598101210_73086e9f4b.updateAboutInfo(activity);
        activity.showingAbout = true;
        Audioplayer_1598101210_73086e9f4b.refreshViews(activity);
        activity.showDialog(2);
    }
}
