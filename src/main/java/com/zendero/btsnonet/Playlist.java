/*
 * Playlist record plus two builders. PlaylistLoader writes one playlist and a save timestamp as a
 * JSON object to an app-private file and reads it back; PlaylistExpander assembles one from
 * parallel string arrays. Both keep a volatile LoaderState that another thread can set to
 * CANCELLED, and both check it between chunks or tracks, stopping work once it leaves RUNNING.
 */
package com.zendero.btsnonet;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks; PlaylistLoader keeps it in the app's files, PlaylistExpander builds
 * it from string arrays.
 */
final class Playlist {

    final String id;
    final String title;
    String description;
    String author;
    String category;
    String artwork;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Saves a playlist with the time of saving to a file of the app, as JSON, and loads it back.
     */
    static final class PlaylistLoader {

        enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * Volatile so that CANCELLED written by another thread is seen by the read and track loops
         * below.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * Set by save() to the time of writing, or by a completed load() to the stored value.
         */
        long timestampMillis;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // A missing file throws FileNotFoundException; setting state to CANCELLED stops a load
        // under way, which then leaves no playlist.
        void load(Context context, String filename) throws IOException {
            // Overwrites any earlier state, CANCELLED included, so only a cancel made while load
            // runs stops it.
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && state == LoaderState.RUNNING; ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load returns here without parsing; state stays CANCELLED and the
                // playlist field is not replaced.
                if (state != LoaderState.RUNNING) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null));
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.artwork = json.optString("artwork", null);
                // getJSONArray throws when tracks is absent, which the catch turns into FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && state == LoaderState.RUNNING; i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("title", null), track.optString("url", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                if (state == LoaderState.RUNNING) {
                    // The timestamp is read before playlist is assigned, so a file without it
                    // fails and leaves the previous playlist in place.
                    timestampMillis = json.getLong("timestamp");
                    playlist = loaded;
                    state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                // Only a JSON error sets FAILED; the wrapped message starts with the file name, as
                // in "list.json: ...".
                state = LoaderState.FAILED;
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
        }

        void save(Context context, String filename) throws IOException {
            // Needs a playlist, from the constructor or a completed load; MODE_PRIVATE replaces
            // any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Stored before the JSON is built, so it changes even if the write later fails.
                timestampMillis = System.currentTimeMillis();
                // Android's JSONObject.put drops a key whose value is null, so null fields are
                // left out and load reads them back as null.
                JSONObject json = new JSONObject()
                        .put("timestamp", timestampMillis)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("category", playlist.category)
                        .put("artwork", playlist.artwork);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("url", item.url)
                            .put("description", item.description)
                            .put("trackType", item.trackType));
                }
                out.write(json.put("tracks", tracks).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist from four parallel arrays, one track an entry.
     */
    static final class PlaylistExpander {

        private final Playlist playlist;
        String description;
        String author;
        String category;
        String artwork;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Every array must have at least files.length entries; entry i of files, titles,
         * descriptions and trackTypes makes track i, with the files entry as its URL. The first
         * call moves PENDING to RUNNING; after cancel or build nothing more is added, and calls
         * can be chained.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        // the playlist, or null once cancelled.
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // Metadata is copied at build time, not when the expander's fields are set.
            state = PlaylistLoader.LoaderState.DONE;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            return playlist;
        }

        void cancel() {
            // Works from any state; once set, addTracks adds nothing and build returns null.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
