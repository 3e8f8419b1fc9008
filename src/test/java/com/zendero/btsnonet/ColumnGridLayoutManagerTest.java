/*
 * Checks how ColumnGridLayoutManager picks a span count from the RecyclerView's width. The column
 * width nearest the ideal one wins, and a preference can switch that choice off. A zero width puts
 * the choice off until a global layout. Each test builds a laid-out RecyclerView through
 * managerOfWidth, then either calls computeSpanCount or reads getSpanCount.
 */
package com.zendero.btsnonet;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;

/**
 * The span-count rules; the screen's narrow side, the ideal width, is 320 px here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp")
public class ColumnGridLayoutManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Lays a fresh RecyclerView out at the given pixel width (the height of 100 plays no part) and
     * points the manager's recyclerRef at it, because computeSpanCount works from that view's
     * width.
     */
    private ColumnGridLayoutManager managerOfWidth(int spanCount, int width) {
        RecyclerView recycler = new RecyclerView(context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, spanCount);
        recycler.setLayoutManager(manager);
        recycler.layout(0, 0, width, 100);
        manager.recyclerRef = new WeakReference<>(recycler);
        return manager;
    }

    @Test
    public void picksTheColumnWidthNearestTheIdealOne() {
        // 320 / 2 = 160 px wanted: 1000 / 6 = 166 is nearest.
        assertEquals(6, managerOfWidth(2, 1000).computeSpanCount(2));
        // only spanCount to spanCount + 8 are tried.
        assertEquals(9, managerOfWidth(1, 10000).computeSpanCount(1));
    }

    @Test
    public void tieKeepsTheSmallerCount() {
        // 427 / 1 and 427 / 2 both miss 320 by 107.
        assertEquals(1, managerOfWidth(1, 427).computeSpanCount(1));
    }

    @Test
    public void settingOffKeepsTheGivenCount() {
        // With adaptive_columns set to false, the same 1000 px that gives 6 in the first test
        // gives back the requested 2.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("adaptive_columns", false).commit();
        assertEquals(2, managerOfWidth(2, 1000).computeSpanCount(2));
    }

    @Test
    public void widthZeroWaitsForLayout() {
        // A width of 0 leaves nothing to divide, so the requested count comes back unchanged.
        ColumnGridLayoutManager manager = managerOfWidth(2, 0);
        RecyclerView recycler = manager.recyclerRef.get();
        assertEquals(2, manager.computeSpanCount(2));
        // Once the view is 1000 px wide, a dispatched global layout makes the manager recompute
        // its span count, giving 6 as in the first test.
        recycler.layout(0, 0, 1000, 100);
        recycler.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(6, manager.getSpanCount());
    }
}
