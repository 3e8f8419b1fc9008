/*
 * Keeps per-URL download state in insertion order and bounds its size. Every path that adds
 * entries (itemFor, mergeFrom, read) ends in trim, which evicts from the front and deletes the
 * evicted files. Every method that touches items synchronizes on the map, and the status listener
 * is called only after that lock is released. Lookups never insert; the setters create an entry on
 * first use.
 */
package com.zendero.btsnonet;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items keyed by URL, oldest first. Past its capacity the map drops its oldest entry
 * and deletes that entry's file, which it reports to its DeleteListener. Kept in the app's files
 * as JSON by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 */
final class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String url, String path, boolean deleted);
    }

    // the app-private folder of the cached files; the application sets it at start.
    static String directory = "";
    /**
     * With capacity 0 any entry added is trimmed at once, so this map stays empty and a setter on
     * it changes an item that is not kept.
     */
    static final AudioCacheMap empty = new AudioCacheMap(0, null);

    AudioCache.StatusListener statusListener;
    DeleteListener deleteListener;
    private final int capacity;
    /**
     * Insertion order: putting an existing URL again keeps its place, so the front is the
     * first-added entry, not the least recently used.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    String getDirectory() {
        return directory;
    }

    /**
     * An unknown URL gets a fresh default item that is not stored, so isCached, getFilePath and
     * getItemName answer false, an empty path and an empty name.
     */
    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    boolean isCached(String url) {
        return getItem(url).downloaded;
    }

    String getFilePath(String url) {
        return getItem(url).path;
    }

    String getItemName(String url) {
        return getItem(url).name;
    }

    CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    synchronized void setDownloaded(String url, boolean downloaded) {
        itemFor(url).downloaded = downloaded;
    }

    /**
     * A status equal to the current one returns early without notifying; the listener runs after
     * the lock is released.
     */
    void setStatus(String url, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = itemFor(url);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    synchronized void setProgress(String url, int progress) {
        itemFor(url).progress = progress;
    }

    /**
     * Each half takes the lock on its own, so another thread may see the new progress with the old
     * status.
     */
    void setProgress(String url, int progress, CacheItem.Status status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    synchronized void setFilePath(String url, String path) {
        CacheItem item = itemFor(url);
        item.path = path;
        item.name = new File(path).getName();
    }

    // a file in the cache folder named after the URL's last segment, told apart by the URL's hash.
    String makeFilePath(String url) {
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "-" + Uri.parse(url).getLastPathSegment()).getPath();
    }

    // takes in the other map's entries; where both hold a URL, the other map's entry wins.
    void mergeFrom(AudioCacheMap other) {
        // The other map's lock is held only while copying, so the two locks are never held at
        // once. The CacheItem objects are shared, not copied, so a later setter on either map
        // changes both.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
            trim();
        }
    }

    /**
     * Callers hold this map's lock. With a capacity of at least 1 the new item survives the trim,
     * since eviction starts at the front.
     */
    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            trim();
        }
        return item;
    }

    private void trim() {
        // Removes from the front until the size is within capacity; for example, capacity 2
        // holding A, B, C removes only A. The file is deleted on the calling thread while the lock
        // is held.
        for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); items.size() > capacity && it.hasNext(); ) {
            Map.Entry<String, CacheItem> oldest = it.next();
            it.remove();
            File file = new File(oldest.getValue().path);
            if (oldest.getValue().path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(oldest.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    synchronized void read(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
            JSONArray json = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for (int i = 0; i < json.length(); i++) {
                JSONObject entry = json.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.name = entry.getString("name");
                item.path = entry.getString("path");
                item.downloaded = entry.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                items.put(entry.getString("url"), item);
            }
            trim();
        } catch (JSONException | IllegalArgumentException e) {
            // A missing key or an unknown status name ends the read; entries read before it stay
            // in the map, and no trim runs.
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }

    synchronized void write(File file) throws IOException {
        JSONArray json = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(new JSONObject()
                        .put("url", entry.getKey())
                        .put("name", item.name)
                        .put("path", item.path)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
        // FileOutputStream truncates the file, so it holds only the current entries, oldest first.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
