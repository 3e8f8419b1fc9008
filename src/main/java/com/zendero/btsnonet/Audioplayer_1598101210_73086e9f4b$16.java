/*
 * Bridges an audio source request back to the activity: results are handed, together with the
 * captured item, to the activity's static handler, and failing URLs are recorded.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101210_73086e9f4b$16 implements AudioSourceCallbacks.ResultListener {
    /**
     * The enclosing activity.
     */
    final Audioplayer_1598101210_73086e9f4b activity;
    final AudioItem audioItem;

    Audioplayer_1598101210_73086e9f4b$16(final Audioplayer_1598101210_73086e9f4b outerScope,
        final AudioItem v) {
        activity = outerScope;
        audioItem = v;

    }

    @Override
    public final void onResult(final LoadResult results) {
        // The captured item is passed along so the handler knows which item the result belongs to.
        Audioplayer_1598101210_73086e9f4b.handleLoadResult(activity, audioItem, results);
    }

    @Override
    public final void onStatus(final String url, final int code) {
        // Only codes -3 and -1 record the URL; every other code is ignored.
        if (code == -3 || code == -1) {
            activity.lastErrorUrl = url;
        }
    }
}
