/*
 * Deletes the given paths on a background thread and hands one boolean to the callback on the main
 * thread. The paths are the arguments passed to execute(). A null or empty path is skipped and
 * does not change the result.
 */
package com.miritix.felakuti;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            if (path == null || path.length() == 0) {
                continue;
            }
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if (!file.delete() && file.exists()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            // doInBackground never returns null, but any null result here is still reported as
            // false.
            callback.onResult(result != null && result);
        }
    }
}
