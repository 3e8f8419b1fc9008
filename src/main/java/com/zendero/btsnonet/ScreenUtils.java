/*
 * Two static reads for grid sizing: the adaptive-columns preference and the screen's shorter side
 * in pixels.
 */
package com.zendero.btsnonet;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * Screen helpers for ColumnGridLayoutManager.
 */
final class ScreenUtils {

    // the "adaptive columns" setting of the settings screen (res/xml/preferences.xml).
    static boolean useAdaptiveColumns(Context context) {
        // A preference that was never set counts as on.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns", true);
    }

    // the width a grid is meant to have: the screen's narrow side, so that a wider screen gets
    // more columns of the same width.
    static int getIdealWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080 by 1920 screen gives 1080 in portrait and in landscape alike.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
