/*
 * Tests PlaylistManager, the IntentService that loads, expands, saves and cancels playlists. It
 * answers each command with a local broadcast and stores its status in preferences. A Host
 * receiver collects the broadcasts in order, and run starts one command and waits for the
 * broadcast with the given number. The shared playlist and AudioService.currentPlaylist are
 * static, so they are cleared before each test. cancelled pauses the service's worker looper,
 * which lets a CANCEL be queued behind real work.
 */
package com.zendero.btsnonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Host host = new Host();
    private final Context app = host.app;
    /**
     * Every broadcast received since the test began, in arrival order, so indexes count across
     * several run calls.
     */
    private List<Intent> broadcasts;

    @Before
    public void listen() {
        // Static state survives from one test to the next under Robolectric, so both are cleared.
        PlaylistManager.setSharedPlaylist(null);
        AudioService.currentPlaylist = null;
        broadcasts = host.listen(PlaylistManager.PLAYLIST_LOADED, PlaylistManager.PLAYLIST_NOT_LOADED,
                PlaylistManager.PLAYLIST_EXPANDED, PlaylistManager.PLAYLIST_SAVED, PlaylistManager.ERROR);
    }

    private String[] actions() {
        // Keeps only the text after the last dot of each action, e.g. PLAYLIST_SAVED, for compact
        // comparisons.
        return broadcasts.stream().map(i -> i.getAction().substring(i.getAction().lastIndexOf('.') + 1))
                .toArray(String[]::new);
    }

    /**
     * The count includes earlier broadcasts: the second command in a test passes 2 and gets the
     * second broadcast back.
     */
    private Intent run(Intent intent, int broadcastCount) throws Exception {
        app.startService(intent);
        host.runUntil(() -> broadcasts.size() >= broadcastCount);
        return broadcasts.get(broadcastCount - 1);
    }

    private void writePlaylistFile(long timestampMillis) throws Exception {
        try (OutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            // A minimal playlist file: the given timestamp, id p, title P and no tracks.
            out.write(("{\"timestamp\":" + timestampMillis + ",\"id\":\"p\",\"title\":\"P\",\"tracks\":[]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    private Intent loadIntent(String filename, long maxAgeMillisecs) {
        // A max age of 0 turns the age check off.
        return PlaylistManager.createLoadIntent(app, filename)
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
    }

    // from the app's start: the first start expands the app's arrays and saves them,
    // the second loads the saved playlist.
    @Test
    public void firstStartExpandsAndSavesSecondStartLoads() throws Exception {
        ActivityController<AudioPlayerActivity> first = host.launch();
        // The first launch finds no saved file, so it takes three broadcasts: not loaded, then
        // expanded from the resource arrays, then saved.
        host.runUntil(() -> broadcasts.size() >= 3);
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", java.util.Arrays.toString(actions()));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(PlaylistManager.EXTRA_STATUS));
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        // The activity shows the expanded playlist, with titles in resource order.
        assertEquals(3, first.get().tracks.size());
        assertEquals(titles[2], first.get().tracks.get(2).title);
        // AudioService got the expanded playlist.
        assertSame(PlaylistManager.getSharedPlaylist(), AudioService.currentPlaylist);
        first.pause().stop().destroy();

        // With the shared playlist cleared, the second launch has to read the file the first one
        // saved.
        PlaylistManager.setSharedPlaylist(null);
        AudioPlayerActivity second = host.launch().get();
        host.runUntil(() -> broadcasts.size() >= 4);
        assertEquals(PlaylistManager.PLAYLIST_LOADED, broadcasts.get(3).getAction());
        // A playlist saved moments ago counts as FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(second));
        assertEquals(titles[0], second.tracks.get(0).title);
        assertSame(PlaylistManager.getSharedPlaylist(), AudioService.currentPlaylist);
    }

    // the age limit (older is stale, a future timestamp is stale, 0 disables), a missing file
    // and an empty filename.
    @Test
    public void loadRules() throws Exception {
        long day = PlaylistManager.AGE_DAY;
        writePlaylistFile(System.currentTimeMillis() - 2 * day);
        // A timestamp two days old is stale with a one-day limit.
        assertEquals("STALE", run(loadIntent("old.json", day), 1).getStringExtra(PlaylistManager.EXTRA_STATUS));
        writePlaylistFile(System.currentTimeMillis() + day);
        // A timestamp a day in the future is also stale.
        assertEquals("STALE", run(loadIntent("old.json", day), 2).getStringExtra(PlaylistManager.EXTRA_STATUS));
        // With a max age of 0 the same file loads, and it becomes the shared playlist.
        assertEquals(PlaylistManager.PLAYLIST_LOADED, run(loadIntent("old.json", 0L), 3).getAction());
        assertEquals("p", PlaylistManager.getSharedPlaylist().id);

        Intent missing = run(loadIntent("missing.json", day), 4);
        assertEquals(PlaylistManager.PLAYLIST_NOT_LOADED, missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(PlaylistManager.EXTRA_STATUS));
        // An empty filename is not reported as NOT_FOUND but as an ERROR with ERROR_LOADING.
        Intent empty = run(loadIntent("", day), 5);
        assertEquals(PlaylistManager.ERROR, empty.getAction());
        assertEquals("ERROR_LOADING", empty.getStringExtra(PlaylistManager.EXTRA_STATUS));
    }

    // EXPAND without a source playlist is an error.
    @Test
    public void expandWithoutSourceIsAnError() throws Exception {
        // An EXPAND with no shared playlist and no extras fails.
        Intent error = run(new Intent(PlaylistManager.ACTION_EXPAND, null, app, PlaylistManager.class), 1);
        assertEquals(PlaylistManager.ERROR, error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(PlaylistManager.EXTRA_STATUS));
    }

    // SAVE of the shared playlist round-trips every field and track; nothing to save or no
    // filename is ERROR_SAVING.
    @Test
    public void saveRoundTripsAndReportsErrors() throws Exception {
        Playlist playlist = new Playlist("id", "Title");
        playlist.description = "Description";
        playlist.author = "Author";
        playlist.category = "Category";
        playlist.artwork = "art.png";
        playlist.tracks.add(new AudioItem("One", "http://127.0.0.1/1.mp3", "First", "audio/mpeg"));
        PlaylistManager.setSharedPlaylist(playlist);
        Intent save = new Intent(PlaylistManager.ACTION_SAVE, null, app, PlaylistManager.class);
        // The save intent is copied with a filename, so the bare save intent stays without one for
        // the error case below.
        Intent saved = run(new Intent(save).putExtra(PlaylistManager.EXTRA_FILENAME, "saved.json"), 1);
        assertEquals(PlaylistManager.PLAYLIST_SAVED, saved.getAction());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "saved.json");
        Playlist loaded = loader.getPlaylist(app);
        // The saved timestamp is the save time, within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestampMillis) < 60000);
        assertEquals("id Title Description Author Category art.png",
                String.join(" ", loaded.id, loaded.title, loaded.description, loaded.author, loaded.category, loaded.artwork));
        AudioItem track = loaded.tracks.get(0);
        assertEquals("One http://127.0.0.1/1.mp3 First audio/mpeg",
                String.join(" ", track.title, track.url, track.description, track.trackType));

        // A save with a shared playlist but no filename fails with ERROR_SAVING.
        assertEquals("ERROR_SAVING", run(save, 2).getStringExtra(PlaylistManager.EXTRA_STATUS));
        PlaylistManager.setSharedPlaylist(null);
        // A filename with no shared playlist fails as well, and the action is ERROR.
        Intent error = run(new Intent(save).putExtra(PlaylistManager.EXTRA_FILENAME, "saved.json"), 3);
        assertEquals(PlaylistManager.ERROR, error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(PlaylistManager.EXTRA_STATUS));
    }

    // a CANCEL overtakes the load or expansion queued before it: one ERROR, its status stored.
    @Test
    public void cancelStopsALoadAndAnExpansion() throws Exception {
        writePlaylistFile(System.currentTimeMillis());
        // A load of a fresh file, set to any age, is cancelled before it runs.
        assertEquals("CANCELLED_LOADING", cancelled(loadIntent("old.json", 0L)).getStringExtra(PlaylistManager.EXTRA_STATUS));
        PlaylistManager.setSharedPlaylist(new Playlist("id", "Title"));
        // A full expansion request built from the app's resource arrays, saving afterwards to
        // cancelled.json.
        Intent expand = new Intent(PlaylistManager.ACTION_EXPAND, null, app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "cancelled.json");
        Intent error = cancelled(expand);
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(PlaylistManager.EXTRA_STATUS));
        // The status is stored in preferences too, not only broadcast.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus((ContextWrapper) app));
        // The error names the id of the playlist that was being expanded.
        assertEquals("id", error.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
    }

    private Intent cancelled(Intent work) throws Exception {
        broadcasts.clear();
        // Built and created directly rather than through Host, so the test controls the order of
        // both starts on the worker looper.
        PlaylistManager service = Robolectric.buildService(PlaylistManager.class).create().get();
        Field serviceLooper = IntentService.class.getDeclaredField("mServiceLooper");
        serviceLooper.setAccessible(true);
        Looper worker = (Looper) serviceLooper.get(service);
        // With the worker paused, both starts queue up before the first command can run.
        shadowOf(worker).pause();
        service.onStartCommand(work, 0, 1);
        service.onStartCommand(new Intent(PlaylistManager.ACTION_CANCEL, null, app, PlaylistManager.class), 0, 2);
        shadowOf(worker).unPause();
        host.runUntil(() -> broadcasts.size() >= 1);
        // Drains whatever is left on both loopers, so a late second broadcast would still be
        // caught by the size check.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistManager.ERROR, broadcasts.get(0).getAction());
        return broadcasts.get(0);
    }

    // the helpers read the status the service stored; the activity starts no second LOAD
    // while one runs and cancels it when finished.
    @Test
    public void statusHelpersReadTheStoredStatus() throws Exception {
        ContextWrapper wrapper = (ContextWrapper) app;
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(wrapper));
        run(loadIntent("missing.json", 0L), 1);
        assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.readStatus(wrapper));
        assertFalse(PlaylistManager.isLoadingOrExpanding(wrapper));

        // Each case is a stored status and the expected results of isExpanding,
        // isLoadingOrExpanding and isSavingOrExpanding.
        String[][] cases = { { "EXPANDING", "true true true" }, { "SAVING", "false false true" }, { "LOADING", "false true false" } };
        for (String[] c : cases) {
            app.getSharedPreferences(PlaylistManager.PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(PlaylistManager.PREFERENCES_KEY_STATUS, c[0]).commit();
            // The status doubles as the failure message, so a failing case names itself.
            assertEquals(c[0], c[1], PlaylistManager.isExpanding(wrapper) + " " + PlaylistManager.isLoadingOrExpanding(wrapper)
                    + " " + PlaylistManager.isSavingOrExpanding(wrapper));
        }

        // status LOADING: a start sends no LOAD, and finishing sends CANCEL.
        ActivityController<AudioPlayerActivity> activity = host.launch();
        // startsOf drains the queued starts, so the later check sees only starts made after this
        // one.
        assertEquals(0, startsOf(PlaylistManager.class).size());
        activity.get().finish();
        activity.pause().stop().destroy();
        assertEquals(PlaylistManager.ACTION_CANCEL, startsOf(PlaylistManager.class).get(0).getAction());
    }

    private List<Intent> startsOf(Class<?> serviceClass) {
        // Takes every queued service start off the shared queue, keeping only those of the given
        // class; the others are lost.
        List<Intent> starts = new java.util.ArrayList<>();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                starts.add(intent);
            }
        }
        return starts;
    }
}
