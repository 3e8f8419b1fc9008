/*
 * Checks the main activity's screen under Robolectric: the action bar and grid manager at launch,
 * the menu route to the settings screen where the adaptive-columns checkbox is toggled, and the
 * span count the grid ends up with, with the setting on and off. Each test launches its own
 * activity through Host. The last test writes the preference straight into default shared
 * preferences and then relaunches, so the count it reads depends on what was stored before launch.
 */
package com.zendero.btsnonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    // the launcher opens with its action bar and a grid laid out by ColumnGridLayoutManager.
    @Test
    public void launcherShowsActionBarAndGrid() throws Exception {
        AudioPlayerActivity activity = new Host().launch().get();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals("Audio Player", activity.getSupportActionBar().getTitle());
        assertTrue(activity.grid.getLayoutManager() instanceof ColumnGridLayoutManager);
    }

    // the menu opens the settings screen; its adaptive-columns checkbox title wraps (text is
    // measured for real in native graphics) and the checkbox is what ScreenUtils reads.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void menuOpensSettingsWithWrappingAdaptiveColumnsCheckbox() throws Exception {
        AudioPlayerActivity activity = new Host().launch().get();
        // clickMenuItem returns true only when the item is handled; settings open as a separate
        // activity, so the started intent is captured and its component compared.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.settings));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        // Building SettingsActivity from that same intent means anything the menu put into it
        // reaches the settings screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        CustomCheckboxPreference preference = (CustomCheckboxPreference) fragment.findPreference("adaptive_columns");
        RecyclerView list = fragment.getListView();
        // Child 0 of the preference list is taken as the adaptive_columns row; if the preferences
        // are reordered, the title check fails first.
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertEquals(settings.getString(R.string.adaptive_columns), title.getText().toString());
        assertTrue(title.getLineCount() > 1);

        // The setting starts true before any click, so it is on by default; one click on the row
        // turns it off, and ScreenUtils sees the change at once through the same context.
        assertTrue(ScreenUtils.useAdaptiveColumns(settings));
        list.getChildAt(0).performClick();
        assertFalse(preference.isChecked());
        assertFalse(ScreenUtils.useAdaptiveColumns(settings));
    }

    // on a wide screen the setting on gives the span count ColumnGridLayoutManager computes
    // from the ideal width (360 / 2 = 180 px a column, 640 / 4 = 160 is nearest), also after the
    // grid leaves the window and comes back; off the given one.
    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void adaptiveColumnsSettingChoosesSpanCount() throws Exception {
        AudioPlayerActivity activity = new Host().launch().get();
        assertEquals(4, spanCountOf(activity));
        // Detaching and reattaching the grid makes it lay out again, checking the span count stays
        // at 4 rather than dropping back to a default.
        ViewGroup parent = (ViewGroup) activity.grid.getParent();
        parent.removeView(activity.grid);
        parent.addView(activity.grid);
        assertEquals(4, spanCountOf(activity));
        // commit writes before returning, so the launch below already reads false.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("adaptive_columns", false).commit();
        // A fresh activity is needed because the existing one has already chosen its span count.
        assertEquals(AudioPlayerActivity.SPAN_COUNT, spanCountOf(new Host().launch().get()));
    }

    private static int spanCountOf(AudioPlayerActivity activity) {
        // Idling runs queued main-thread work, including layout, so the count read is the one
        // after layout rather than before it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((GridLayoutManager) activity.grid.getLayoutManager()).getSpanCount();
    }
}
