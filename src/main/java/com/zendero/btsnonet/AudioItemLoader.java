/*
 * A one-shot object. load either answers at once or registers this receiver before asking for the
 * download, so no broadcast is missed, and every outcome unregisters it. Broadcasts are matched to
 * the track by URL. An ERROR status only arms the failed flag, and the ERROR broadcast that
 * follows supplies the message.
 */
package com.zendero.btsnonet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets a track's file through the audio cache: at once when it is cached with its file present,
 * else by a download, whose outcome the cache's broadcasts tell. A failed load calls onError with
 * a code that says why, then onResult with no path.
 */
final class AudioItemLoader extends BroadcastReceiver {

    interface Listener {
        void onResult(LoadResult result);

        void onError(String message, int errno);
    }

    static final int ERROR_DOWNLOAD = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_NO_NETWORK = -3;
    private static final String BROADCAST = "com.zendero.btsnonet.AudioCache.broadcast.";
    private static final String EXTRA = "com.zendero.btsnonet.extra.";

    private final Context context;
    private final AudioCache cache;
    private final AudioItem item;
    private final Listener listener;
    // the download's status turned ERROR; its message comes with the ERROR broadcast after it.
    private boolean failed;

    AudioItemLoader(Context context, AudioCache cache, AudioItem item, Listener listener) {
        this.context = context;
        this.cache = cache;
        this.item = item;
        this.listener = listener;
    }

    void load() {
        // The map's downloaded flag alone is not enough: the file may be gone from disk, and then
        // it is fetched again.
        if (cache.isCachedFile(item.url) && new File(cache.getFilePath(item.url)).exists()) {
            listener.onResult(new LoadResult(cache.getFilePath(item.url)));
            return;
        }
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // fail unregisters the receiver registered just above.
        if (!cache.download(item.url)) {
            fail(context.getString(R.string.no_network), ERROR_NO_NETWORK);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other tracks' broadcasts are ignored by comparing FROM_URI, or FILE for status changes,
        // with this track's URL.
        if ((BROADCAST + "DOWNLOADED").equals(action) && item.url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            listener.onResult(new LoadResult(intent.getStringExtra(EXTRA + "TO_PATH")));
        }
        else if ((BROADCAST + "STATUS_CHANGE").equals(action) && item.url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            if (CacheItem.Status.CANCELLED.name().equals(status)) {
                // CANCELLED fails at once, without waiting for another broadcast.
                fail(context.getString(R.string.download_cancelled), ERROR_CANCELLED);
            }
            else if (CacheItem.Status.ERROR.name().equals(status)) {
                failed = true;
            }
        }
        else if ((BROADCAST + "ERROR").equals(action) && failed) {
            fail(intent.getStringExtra(EXTRA + "FILE"), ERROR_DOWNLOAD);
        }
    }

    /**
     * Unregisters first, so no later broadcast reaches the listener. onError comes before
     * onResult, so the listener already holds the message when it sees the null path.
     */
    private void fail(String message, int errno) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        listener.onError(message, errno);
        listener.onResult(new LoadResult(null));
    }
}
