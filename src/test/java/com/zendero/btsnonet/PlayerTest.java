/*
 * Drives AudioPlayerActivity's track grid end to end through Host. Before each test, a local
 * HttpServer serves every path, and a three-track playlist pointing at it is saved under the
 * activity's playlist file. The activity is then launched until its tracks and AudioCacheService
 * are ready. Taps go through PlayTrackListener to download and AudioService playback, and long
 * presses go through the info dialogs. Each test checks the result on the players, toasts and
 * dialogs that Robolectric's shadows record.
 */
package com.zendero.btsnonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

/**
 * Tapping and long-pressing tracks, from the app's start with a saved playlist of tracks served
 * from 127.0.0.1 (the second, track.html, answers with a page).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Constructed before startApp runs, so LocalBroadcastManager is already reset when the
     * activity registers its receivers.
     */
    private final Host host = new Host();
    private HttpServer server;
    private AudioPlayerActivity activity;

    @Before
    public void startApp() throws Exception {
        // Port 0 lets the system pick a free port; base reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each body is short text naming the request path, enough to fill a cache file.
            byte[] body = ("audio of " + exchange.getRequestURI()).getBytes();
            exchange.getResponseHeaders().set("Content-Type",
                    exchange.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Playlist playlist = new Playlist("test", "Test list");
        for (String name : new String[] { "one.mp3", "track.html", "three.mp3" }) {
            // The title is the name before the dot, so the tracks are one, track and three, all
            // declared as audio/mpeg whatever the server answers.
            playlist.tracks.add(new AudioItem(name.substring(0, name.indexOf('.')), base + name, "", "audio/mpeg"));
        }
        // Saving under PLAYLIST_FILENAME lets the launched activity load this playlist instead of
        // its built-in arrays.
        new Playlist.PlaylistLoader(playlist).save(host.app, AudioPlayerActivity.PLAYLIST_FILENAME);
        // Every data source reports a 1000 ms duration with no preparation delay, so the shadow
        // player can prepare any file.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = host.launch().get();
        // Waits until the playlist is loaded into the grid's tracks and the cache service is
        // bound.
        host.runUntil(() -> activity.tracks.size() == 3 && activity.audioCache != null);
        // Advances the main looper clock 100 ms so that delayed tasks run and grid children exist
        // for tap and longPress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private AudioItem track(int position) {
        return activity.tracks.get(position);
    }

    private void tap(int position) {
        // The child index is taken to be the track position, which holds while all three tracks
        // are laid out from the top.
        activity.grid.getChildAt(position).performClick();
    }

    private void longPress(int position) {
        activity.grid.getChildAt(position).performLongClick();
    }

    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is a showing AlertDialog, so waiting on a text
        // also waits for the dialog to appear.
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    private String playing() {
        AudioService service = host.service(AudioService.class);
        // Returns the shadow's data source, which is a path or URL, and only while AudioService
        // exists and its player is playing; otherwise it returns null.
        return service == null || service.player == null || !service.player.isPlaying()
                ? null : shadowOf(service.player).getDataSource().toString();
    }

    // an uncached track is downloaded, then played; tapped again, the cached file plays at
    // once; the notification names the playlist.
    @Test
    public void tapDownloadsThenPlaysTheTrack() throws Exception {
        tap(0);
        String url = track(0).url;
        // Both conditions are needed: the file must be cached and the player started.
        host.runUntil(() -> activity.audioCache.isCachedFile(url) && playing() != null);
        String path = activity.audioCache.getFilePath(url);
        // The player was given the cache file path, not the track URL.
        assertEquals(DataSource.toDataSource(path).toString(), playing());
        Notification notification = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
        assertEquals("one", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Test list", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Stopping the player makes playing() null again, so the second wait can only be met by
        // the second tap.
        host.service(AudioService.class).player.stop();
        tap(0);
        // The cached track skips the download: the tap queues an ACTION_PLAY start of AudioService
        // straight away, which is seen here before runUntil delivers it.
        assertEquals(AudioService.ACTION_PLAY, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
        host.runUntil(() -> playing() != null);
    }

    // a download error shows its message; so does a tap with no network, and the cache
    // service leaves the foreground.
    @Test
    public void downloadErrorShowsItsMessage() throws Exception {
        tap(1);
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The HTML answer is rejected, and the message names its type; PlayTrackListener also
        // keeps that message in lastErrorMessage.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("text/html"));
        assertEquals(ShadowToast.getTextOfLatestToast(), activity.lastErrorMessage);
        assertNull(playing());

        // With a null active network info the device counts as offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(0);
        host.runUntil(() -> activity.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()));
        // The cache service gave up the foreground once nothing was left to download.
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }

    // a long press on a cached track shows dialog 3, then dialog 2 with that track's tags;
    // another track's dialog shows its own.
    @Test
    public void longPressShowsTheTrackInfo() throws Exception {
        for (int position : new int[] { 0, 2 }) {
            // Downloads tracks 0 and 2 directly through the cache, so their files exist before any
            // long press.
            activity.audioCache.startDownload(track(position).url, false, false, null);
        }
        host.runUntil(() -> activity.audioCache.isCachedFile(track(0).url) && activity.audioCache.isCachedFile(track(2).url));
        for (int position : new int[] { 0, 2 }) {
            String path = activity.audioCache.getFilePath(track(position).url);
            // The shadow retriever returns metadata keyed by data source, here the cache file
            // path, giving each track its own artist, album and year.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + position);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album " + position);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "199" + position);
        }
        for (int position : new int[] { 0, 2 }) {
            longPress(position);
            // Dialog id 3 is the ProgressDialog shown while the track info is being read.
            Dialog progress = shadowOf(activity).getDialogById(3);
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            // The expected text is the title, then one line each for artist, album and year, then
            // the URL.
            String expected = track(position).title + "\nArtist: Artist " + position + "\nAlbum: Album " + position
                    + "\nYear: 199" + position + "\n" + track(position).url;
            host.runUntil(() -> expected.equals(dialogText()));
            // The progress dialog has been removed once the info dialog shows.
            assertNull(shadowOf(activity).getDialogById(3));
            // Dismissing makes dialogText return null until the next track's dialog shows, so the
            // second pass cannot match a stale dialog.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    // no info to read for an uncached track: title and URL only.
    @Test
    public void longPressOnAnUncachedTrackShowsTitleAndUrl() throws Exception {
        longPress(2);
        // The empty tags come from the test below: a null TrackInfo blanks them.
        String expected = "three\nArtist: \nAlbum: \nYear: \n" + track(2).url;
        host.runUntil(() -> expected.equals(dialogText()));
    }

    // the reader fails: dialog 3 goes, a toast says so.
    @Test
    public void unreadableTrackInfoShowsAToast() throws Exception {
        activity.audioCache.startDownload(track(0).url, false, false, null);
        host.runUntil(() -> activity.audioCache.isCachedFile(track(0).url));
        // Reading that file's data source now throws, so the info read fails.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(activity.audioCache.getFilePath(track(0).url)), new IllegalArgumentException("unreadable"));
        longPress(0);
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog drops the managed dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    // the rules of PlayTrackListener and InfoDialogListener: only codes -1 and -3 keep the message;
    // a null TrackInfo blanks artist, album and year; the comment is always cleared.
    @Test
    public void listenerRules() {
        PlayTrackListener loadListener = new PlayTrackListener(activity, track(0));
        // ERROR_CANCELLED leaves lastErrorMessage null, and ERROR_NO_NETWORK and ERROR_DOWNLOAD
        // store their messages; the constants' values are not needed here.
        loadListener.onError("cancelled", AudioItemLoader.ERROR_CANCELLED);
        assertNull(activity.lastErrorMessage);
        loadListener.onError("no network", AudioItemLoader.ERROR_NO_NETWORK);
        assertEquals("no network", activity.lastErrorMessage);
        loadListener.onError("failed", AudioItemLoader.ERROR_DOWNLOAD);
        assertEquals("failed", activity.lastErrorMessage);

        // Every field starts as old, so the check below shows that each one is overwritten.
        activity.trackArtist = "old";
        activity.trackAlbum = "old";
        activity.trackYear = "old";
        activity.trackComment = "old";
        // A null TrackInfo for track 2 leaves every tag empty and still shows the info dialog with
        // the title and URL.
        new InfoDialogListener(activity, track(2)).onTrackInfo(null);
        assertEquals("|||", activity.trackArtist + "|" + activity.trackAlbum + "|" + activity.trackYear + "|" + activity.trackComment);
        assertEquals("three\nArtist: \nAlbum: \nYear: \n" + track(2).url, dialogText());
    }
}
