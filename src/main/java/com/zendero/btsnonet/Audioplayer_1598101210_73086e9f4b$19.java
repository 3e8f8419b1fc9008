/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved; the about
 * fields are not changed.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101210_73086e9f4b$19 implements Runnable {
    /**
     * The enclosing activity.
     */
    final Audioplayer_1598101210_73086e9f4b activity;

    Audioplayer_1598101210_73086e9f4b$19(final Audioplayer_1598101210_73086e9f4b outerScope) {
        activity = outerScope;

    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
