/*
 * Shows the about dialog for an item with only its name and location, clearing the other fields.
 * Unlike the track-info listener, it refreshes views before the about fields are set.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101210_73086e9f4b$18 implements Runnable {
    /**
     * The enclosing activity.
     */
    final Audioplayer_1598101210_73086e9f4b activity;
    final AudioItem audioItem;

    Audioplayer_1598101210_73086e9f4b$18(final Audioplayer_1598101210_73086e9f4b outerScope,
        final AudioItem v) {
        activity = outerScope;
        audioItem = v;

    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1598101210_73086e9f4b.finishTrackInfoRequest(activity);
        Audioplayer_1598101210_73086e9f4b.refreshViews(activity);

        activity.aboutName = audioItem.name;
        activity.aboutTitle = "";
        activity.aboutArtist = "";
        activity.aboutAlbum = "";
        activity.aboutComment = "";
        activity.aboutLocation = audioItem.location;

        // updateAboutInfo must run after the fields are set and before dialog 2 opens.
        Audioplayer_1598101210_73086e9f4b.updateAboutInfo(activity);
        activity.showingAbout = true;
        activity.showDialog(2);
    }
}
