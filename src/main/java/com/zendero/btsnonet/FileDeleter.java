/*
 * Runs File.delete on the first path given to execute, on AsyncTask's background thread. Its
 * result, false when nothing was removed, is passed to the callback on the main thread.
 */
package com.zendero.btsnonet;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its callback, back on the main thread.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
