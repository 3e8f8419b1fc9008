/*
 * Cancellation works beside the IntentService queue. CANCEL intents are recorded on the main
 * thread in onStartCommand, while downloads run one by one on the worker thread and check that
 * record before starting and after every chunk. A download counts as cancelled when a CANCEL for
 * its URL carries a TIMESTAMP no earlier than its own. Each broadcast echoes the request's extras,
 * so receivers match it by FROM_URI.
 */
package com.zendero.btsnonet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and answers with local
 * broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry the extras it was
 * given. The CANCEL action stops a download of that URL started before it.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.zendero.btsnonet.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.zendero.btsnonet.FileDownloader.broadcast.";
    private static final String EXTRA = "com.zendero.btsnonet.extra.";

    // URL -> the TIMESTAMP of its latest CANCEL
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // on the main thread, so that it reaches the download under way rather than queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A missing TIMESTAMP counts as 0; a later CANCEL for the same URL replaces the
            // earlier one.
            cancelled.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
        }
        // The CANCEL intent still goes through the queue, and onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        // An existing file counts as already downloaded unless OVERWRITE is set.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; a non-200 answer leaves any file at TO_PATH
            // untouched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error(intent, "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lowercased: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so the list must hold lowercase entries.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                error(intent, "Unacceptable content type " + type);
                return;
            }
            // This is -1 when the server sends no length, and then TOTAL_BYTES carries -1.
            long total = connection.getContentLength();
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(intent)) {
                        // Closed before deleting, so the partial file is not left open.
                        out.close();
                        file.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // One PROGRESS broadcast per chunk of up to 8192 bytes, carrying the running
                    // byte count.
                    send(new Intent(BROADCAST + "PROGRESS").putExtras(intent)
                            .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Any I/O failure, even one raised before the file was opened, deletes TO_PATH.
            file.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent download) {
        Long cancelledAt = cancelled.get(download.getStringExtra(EXTRA + "FROM_URI"));
        // For example, a download stamped 100 is cancelled by a CANCEL stamped 150, while a later
        // download of the same URL stamped 200 runs, since 150 < 200.
        return cancelledAt != null && cancelledAt >= download.getLongExtra(EXTRA + "TIMESTAMP", 0L);
    }

    private void error(Intent download, String message) {
        // The failure text goes in ERROR_MESSAGE, beside the echoed request extras.
        send(new Intent(BROADCAST + "ERROR").putExtras(download).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent download, String what) {
        send(new Intent(BROADCAST + what).putExtras(download));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
