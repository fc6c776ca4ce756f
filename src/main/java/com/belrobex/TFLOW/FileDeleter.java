/*
 * Deletes each given path on a background thread, then reports on the main thread whether none is
 * left behind.
 */
package com.belrobex.TFLOW;

import android.os.AsyncTask;

import java.io.File;

/**  Deletes files off the main thread and reports whether they are all gone. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onComplete(boolean result);
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as deleted, so no paths or already-gone files give
            // true; one failed delete makes the result false but the rest are still tried.
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}
