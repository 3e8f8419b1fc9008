/*
 * Each test builds URLs on base, drives AudioCacheService through startService intents or calls on
 * the bound AudioCache, waits with host.runUntil for a condition, then checks broadcasts, files on
 * disk, status lists and queued service starts. broadcasts gathers every listened-for intent of
 * the test, so the helpers filter it by action and by URL extras. startsOf drains the
 * application's queue of started services, so each count sees only starts still queued. The server
 * and gate are made fresh for every test, and tearDown releases and stops them.
 */
package com.zendero.btsnonet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * AudioCacheService driven as a client does it: intents and calls through its LocalBinder, the
 * services it starts delivered by Host. Audio is served from 127.0.0.1; a path under /slow waits
 * halfway for the gate.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes of the service's extra names and broadcast actions; they must match what
     * AudioCacheService uses, or the filters below match nothing.
     */
    static final String EXTRA = "com.zendero.btsnonet.extra.";
    static final String BROADCAST = "com.zendero.btsnonet.AudioCache.broadcast.";

    private final Host host = new Host();
    private final Context app = host.app;
    /**
     * One count: a single countDown releases every /slow response already waiting and lets later
     * ones through at once.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private AudioCache cache;
    private List<Intent> broadcasts;

    /**
     * Size depends on the path: "audio of /slow.mp3 " is 19 ASCII characters, so /slow.mp3 gets
     * 57,000 bytes, the EXTRA_PROGRESS_MAX asserted below.
     */
    static byte[] body(String path) {
        return ("audio of " + path + " ").repeat(3000).getBytes(StandardCharsets.UTF_8);
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = body(path);
            // Only a path ending in .html is labelled text/html; the service's refusal of that
            // type is what the HTML test checks.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is the whole body, so the client knows the total while the gate
            // still holds the second half.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                // Flushing pushes the first half out before the wait, so the file on disk and the
                // progress are nonzero while /slow is held.
                out.flush();
                if (path.startsWith("/slow")) {
                    // The 10 second limit keeps a gate that is never released from blocking a
                    // handler thread forever.
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // base ends in a slash, so url.substring(base.length() - 1) yields the path the server
        // saw: base + "first.mp3" gives "/first.mp3".
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        service = host.bindable(AudioCacheService.class);
        // The unchecked cast relies on onBind returning LocalBinder<AudioCache>; cache is the
        // interface the tests call directly.
        cache = ((LocalBinder<AudioCache>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        // Tests read this list after runUntil, so it is expected to gain broadcasts as they
        // arrive.
        broadcasts = host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        // The gate is released first so no handler stays blocked on /slow while the server stops.
        gate.countDown();
        server.stop(0);
    }

    private Intent action(String action) {
        // The four-argument constructor sets the action and the explicit AudioCacheService
        // component; the data URI is null.
        return new Intent("com.zendero.btsnonet.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private Intent download(String url) {
        return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
    }

    private List<Intent> received(String what) {
        return broadcasts.stream().filter(i -> i.getAction().equals(BROADCAST + what)).collect(Collectors.toList());
    }

    private List<String> statuses(String url) {
        // Keeps broadcast order, so the toString comparisons below also check the order of
        // statuses.
        return received("STATUS_CHANGE").stream().filter(i -> url.equals(i.getStringExtra(EXTRA + "FILE")))
                .map(i -> i.getStringExtra(EXTRA + "STATUS")).collect(Collectors.toList());
    }

    private boolean downloaded(String url) {
        return received("DOWNLOADED").stream().anyMatch(i -> url.equals(i.getStringExtra(EXTRA + "FROM_URI")));
    }

    // the starts queued for a service class, taken off the queue.
    private List<Intent> startsOf(Class<?> serviceClass) {
        List<Intent> starts = new ArrayList<>();
        // getNextStartedService removes each start, so starts of other classes are thrown away as
        // well and a later startsOf call no longer sees them.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                starts.add(intent);
            }
        }
        return starts;
    }

    private void fetch(String url) throws Exception {
        // startDownload returns true when it accepts the URL; the wait ends on that URL's
        // DOWNLOADED broadcast.
        assertTrue(cache.startDownload(url, false, false, null));
        host.runUntil(() -> downloaded(url));
    }

    // two downloads land in the cache folder with the served bytes, through QUEUED,
    // DOWNLOADING and DOWNLOADED, with a progress notification; the service stays in the
    // foreground until the last one ends, then saves; AUTOPLAY_INTENT is sent when asked.
    @Test
    public void downloadFetchesIntoTheCacheFolder() throws Exception {
        // Names the cache file, so the final save must create j9.json.
        cache.switchCacheTo("j9.json");
        String first = base + "first.mp3";
        String slow = base + "slow.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(download(first).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        app.startService(download(slow));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the notification names the slow item with some progress, that is, its first
        // half has arrived while the gate holds the rest.
        host.runUntil(() -> {
            Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return n != null && cache.getItemName(slow).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                    && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The maximum is the full body length, 57,000 bytes for /slow.mp3.
        assertEquals(body("/slow.mp3").length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(downloaded(first));
        // The service is still in the foreground while a download waits.
        assertFalse(shadowOf(service).isForegroundStopped());

        // Releases the second half of slow.mp3.
        gate.countDown();
        host.runUntil(() -> downloaded(slow) && !received("SAVED").isEmpty());
        for (String url : new String[] { first, slow }) {
            File file = new File(cache.getFilePath(url));
            assertEquals(AudioCacheMap.directory, file.getParent());
            assertArrayEquals(body(url.substring(base.length() - 1)), Files.readAllBytes(file.toPath()));
            // Exact list: each URL goes through these three statuses once and in this order.
            assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(url).toString());
            assertTrue(cache.isCachedFile(url));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay PendingIntent's broadcast is expected as the first broadcast the
        // application shadow recorded.
        assertEquals("test.AUTOPLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(app.getFileStreamPath("j9.json").exists());
    }

    // an HTML answer is refused; with no network a download does not start.
    @Test
    public void htmlIsRefusedAndNoNetworkStartsNothing() throws Exception {
        String page = base + "page.html";
        assertTrue(cache.startDownload(page, false, false, null));
        host.runUntil(() -> statuses(page).contains("ERROR"));
        // String.valueOf turns a missing FILE extra into "null" instead of failing the stream.
        host.runUntil(() -> received("ERROR").stream().anyMatch(i -> String.valueOf(i.getStringExtra(EXTRA + "FILE")).contains("text/html")));
        assertFalse(cache.isCachedFile(page));
        // No file is left behind for the refused download.
        assertFalse(new File(cache.getFilePath(page)).exists());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network NetworkChecker reports offline, so startDownload returns false
        // and queues nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.startDownload(base + "offline.mp3", false, false, null));
        assertEquals(0, startsOf(FileDownloader.class).size());
    }

    // a cached URL whose file is there is not fetched again, and the service leaves the
    // foreground; one whose file is gone is, and a URL already in flight starts no second download.
    @Test
    public void cachedFileIsNotDownloadedAgain() throws Exception {
        String url = base + "cached.mp3";
        fetch(url);
        assertTrue(cache.startDownload(url, false, false, null));
        // Checked before any runUntil, while a FileDownloader start would still be queued.
        assertEquals(0, startsOf(FileDownloader.class).size());
        assertTrue(shadowOf(service).isForegroundStopped());
        host.runUntil(() -> !received("ALREADY_IN_CACHE").isEmpty());
        assertEquals(cache.getFilePath(url), received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));

        // With the file gone and old broadcasts cleared, the URL must be fetched again, but the
        // second call sees it in flight, so only one start is queued.
        new File(cache.getFilePath(url)).delete();
        broadcasts.clear();
        assertTrue(cache.startDownload(url, false, false, null));
        assertTrue(cache.startDownload(url, false, false, null));
        assertEquals(1, startsOf(FileDownloader.class).size());
    }

    // cancelDownload stops the download under way, here one queued behind another; it acts
    // only on QUEUED or DOWNLOADING.
    @Test
    public void cancelDownloadStopsTheDownloader() throws Exception {
        String first = base + "first-of-two.mp3";
        String slow = base + "slow-cancel.mp3";
        cache.startDownload(first, false, false, null);
        cache.startDownload(slow, false, false, null);
        // Bytes on disk mean the first half arrived and the gate now holds the rest.
        host.runUntil(() -> new File(cache.getFilePath(slow)).length() > 0);
        cache.cancelDownload(slow);
        // A condition that is true at once runs pending work a single time before the gate opens.
        host.runUntil(() -> true);
        gate.countDown();
        host.runUntil(() -> statuses(slow).contains("CANCELLED"));
        assertTrue(downloaded(first));
        // The partial file of the cancelled download is removed.
        assertFalse(new File(cache.getFilePath(slow)).exists());
        assertFalse(cache.isCachedFile(slow));

        String done = base + "done.mp3";
        fetch(done);
        // A finished download is neither QUEUED nor DOWNLOADING, so cancelling it starts nothing.
        cache.cancelDownload(done);
        assertEquals(0, startsOf(FileDownloader.class).size());
    }

    // DELETE removes the file and says DELETED; a file that cannot be deleted (here a
    // directory that is not empty) gives ERROR with the "unable to delete" message.
    @Test
    public void deleteRemovesTheFileOrReportsTheFailure() throws Exception {
        String url = base + "delete.mp3";
        fetch(url);
        String path = cache.getFilePath(url);
        app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
        host.runUntil(() -> !received("DELETED").isEmpty());
        assertFalse(new File(path).exists());
        assertFalse(cache.isCachedFile(url));

        String stuck = base + "stuck.mp3";
        fetch(stuck);
        File file = new File(cache.getFilePath(stuck));
        file.delete();
        // The file path is replaced by a directory with content, which File.delete cannot remove.
        new File(file, "inside").mkdirs();
        // true means the request was accepted; the failure arrives later as an ERROR broadcast.
        assertTrue(cache.deleteCached(stuck));
        host.runUntil(() -> received("ERROR").stream().anyMatch(i -> i.hasExtra(EXTRA + "ERROR_MESSAGE")));
        Intent error = received("ERROR").stream().filter(i -> i.hasExtra(EXTRA + "ERROR_MESSAGE")).findFirst().get();
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    // SAVE_CACHE writes the map (ONLY_IF_CHANGED only after a change, also one made
    // during the last save); a new service switched to that file loads the same items; LOAD_CACHE
    // of a missing file is an ERROR.
    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        cache.switchCacheTo("j13.json");
        // Lets Host deliver the AudioCacheLoader start that the switch queued.
        host.runUntil(() -> startsOf(AudioCacheLoader.class).isEmpty());
        cache.setItemProgressAndStatus("http://127.0.0.1/x.mp3", 40, CacheItem.Status.CANCELLED);
        // The flag is what comes back below as item.downloaded.
        cache.setItemFlag("http://127.0.0.1/x.mp3", true);
        app.startService(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.runUntil(() -> !received("SAVED").isEmpty());
        assertEquals("j13.json", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // Called directly, outside Host: nothing changed since the save, so no AudioCacheSaver
        // start is queued.
        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 0);
        assertEquals(0, startsOf(AudioCacheSaver.class).size());
        // a change while a save runs counts as unsaved, even though the Saver may have caught it.
        AudioCacheMap map = AudioCacheService.getCache("j13.json");
        // Holding the map's lock while the save is started, then changing the map after a sleep,
        // puts the change at least a millisecond after the save began.
        synchronized (map) {
            app.startService(action("SAVE_CACHE"));
            host.runUntil(() -> true);
            Thread.sleep(2);
            cache.setItemStatus("http://127.0.0.1/z.mp3", CacheItem.Status.QUEUED);
        }
        host.runUntil(() -> received("SAVED").size() == 2);
        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 0);
        assertEquals(1, startsOf(AudioCacheSaver.class).size());

        // a new process: no map in memory, a new service
        AudioCacheService.putCache("j13.json", null);
        Host next = new Host();
        // From here received() reads only the new host's broadcasts.
        broadcasts = next.listen(BROADCAST + "LOADED", BROADCAST + "ERROR");
        @SuppressWarnings("unchecked")
        AudioCache loaded = ((LocalBinder<AudioCache>) next.bindable(AudioCacheService.class)
                .onBind(new Intent(app, AudioCacheService.class))).getService();
        loaded.switchCacheTo("j13.json");
        next.runUntil(() -> !received("LOADED").isEmpty());
        CacheItem item = loaded.getItem("http://127.0.0.1/x.mp3");
        assertEquals(40, item.progress);
        assertEquals(CacheItem.Status.CANCELLED, item.status);
        assertTrue(item.downloaded);

        // missing.json was never written.
        app.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.json"));
        next.runUntil(() -> !received("ERROR").isEmpty());
    }

    // destroying the service saves what changed.
    @Test
    public void destroySavesChanges() throws Exception {
        cache.switchCacheTo("destroy.json");
        host.runUntil(() -> startsOf(AudioCacheLoader.class).isEmpty());
        cache.setItemStatus("http://127.0.0.1/y.mp3", CacheItem.Status.QUEUED);
        // onDestroy is called directly; the Saver start it queues names the current cache file.
        service.onDestroy();
        assertEquals("destroy.json", startsOf(AudioCacheSaver.class).get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    // another cache file's entries are merged into the current map and that file deleted
    // and marked not found, so it is not merged again; switching to the current file or to an
    // empty name does nothing.
    @Test
    public void mergeAndDeleteFileMergesOnce() throws Exception {
        cache.switchCacheTo("current.json");
        cache.switchCacheTo("current.json");
        cache.switchCacheTo("");
        // Repeating the current file and switching to an empty name each queue nothing, so only
        // one loader start exists.
        assertEquals(1, startsOf(AudioCacheLoader.class).size());
        host.runUntil(() -> true);
        cache.setItemFlag("http://127.0.0.1/mine.mp3", true);
        // Capacity 8 and no DeleteListener.
        AudioCacheMap other = new AudioCacheMap(8, null);
        // The item name is taken from the path's last segment, "theirs.mp3".
        other.setFilePath("http://127.0.0.1/theirs.mp3", "/cache/theirs.mp3");
        other.write(app.getFileStreamPath("other.json"));

        cache.mergeAndDeleteFile("other.json");
        // Done when the merged entries have loaded and other.json is gone.
        host.runUntil(() -> !received("LOADED").isEmpty() && !app.getFileStreamPath("other.json").exists());
        assertTrue(cache.hasItem("http://127.0.0.1/mine.mp3"));
        assertEquals("theirs.mp3", cache.getItemName("http://127.0.0.1/theirs.mp3"));

        other.write(app.getFileStreamPath("other.json"));
        cache.mergeAndDeleteFile("other.json");
        assertEquals(0, startsOf(AudioCacheLoader.class).size());
    }

    // a download that ends after a switch to another cache file is recorded in its own
    // file by the Updater, then announced DOWNLOADED.
    @Test
    public void downloadOfAnotherCacheFileGoesToTheUpdater() throws Exception {
        cache.switchCacheTo("u1.json");
        String slow = base + "slow-update.mp3";
        cache.startDownload(slow, false, false, null);
        // The slow download is under way, with the gate holding its second half, before the
        // switch.
        host.runUntil(() -> statuses(slow).contains("DOWNLOADING"));
        cache.switchCacheTo("u2.json");
        gate.countDown();
        host.runUntil(() -> downloaded(slow));
        // The current map, now that of u2.json, never gets the item.
        assertFalse(cache.hasItem(slow));
        AudioCacheMap u1 = new AudioCacheMap(8, null);
        // Reads u1.json from disk to check what the Updater recorded there.
        u1.read(app.getFileStreamPath("u1.json"));
        assertTrue(u1.isCached(slow));
        assertEquals(CacheItem.Status.DOWNLOADED, u1.getStatus(slow));
        assertTrue(new File(u1.getFilePath(slow)).exists());
    }

    // the bound calls, a STATUS_CHANGE broadcast on every status change.
    @Test
    public void boundCallsReachTheMap() throws Exception {
        String url = "http://127.0.0.1/bound.mp3";
        assertFalse(cache.hasItem(url));
        // getItem of an unknown URL returns a READY item; hasItem stays false until a setter runs.
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
        cache.setItemStatus(url, CacheItem.Status.QUEUED);
        cache.setItemProgress(url, 10);
        cache.setItemProgressAndStatus(url, 20, CacheItem.Status.DOWNLOADING);
        cache.setItemFlag(url, true);
        host.runUntil(() -> true);
        assertTrue(cache.hasItem(url));
        // The flag set above is what isCachedFile reports, though no file path was ever set.
        assertTrue(cache.isCachedFile(url));
        assertEquals(20, cache.getItem(url).progress);
        assertEquals("[QUEUED, DOWNLOADING]", statuses(url).toString());
        // With no path set, path and name are both empty strings.
        assertEquals("", cache.getFilePath(url));
        assertEquals("", cache.getItemName(url));
    }

    // past its capacity the map drops its oldest entry, deletes that file and tells its
    // DeleteListener, if it has one, whether the delete worked.
    @Test
    public void mapCapacityDropsTheOldestEntry() throws Exception {
        List<String> reports = new ArrayList<>();
        // Capacity 2, with a DeleteListener that records each URL and whether its delete worked.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, deleted) -> reports.add(url + " " + deleted));
        File folder = new File(AudioCacheMap.directory);
        folder.mkdirs();
        File first = new File(folder, "1.mp3");
        File stuck = new File(folder, "2.mp3");
        Files.write(first.toPath(), body("/1.mp3"));
        // 2.mp3 is made a directory with content, so deleting it fails.
        new File(stuck, "inside").mkdirs();
        map.setFilePath("u1", first.getPath());
        map.setFilePath("u2", stuck.getPath());
        // A third entry exceeds capacity 2: u1, the oldest, is dropped and its file deleted,
        // reported as true.
        map.setStatus("u3", CacheItem.Status.QUEUED);
        assertEquals("[u1 true]", reports.toString());
        assertFalse(first.exists());
        assertFalse(map.hasItem("u1"));
        // u4 drops u2, whose directory cannot be deleted, reported as false.
        map.setStatus("u4", CacheItem.Status.QUEUED);
        assertEquals("[u1 true, u2 false]", reports.toString());
        assertTrue(map.hasItem("u3") && map.hasItem("u4"));

        // a map with no DeleteListener, as AudioCacheLoader and AudioCacheUpdater build it,
        // deletes the file just the same.
        Files.write(first.toPath(), body("/1.mp3"));
        AudioCacheMap unheard = new AudioCacheMap(1, null);
        unheard.setFilePath("u1", first.getPath());
        // Capacity 1: the second entry drops u1 and deletes its file.
        unheard.setStatus("u2", CacheItem.Status.QUEUED);
        assertFalse(first.exists());
    }
}
