/*
 * Deletes the given paths on AsyncTask's background thread and passes one combined result to the
 * callback on the main thread.
 */
package com.lormelin.korayavcinewsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether all of
 * them were deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // One failed delete makes the result false, but the remaining paths are still tried. A
        // path that does not exist also counts as a failure, since File.delete returns false for
        // it.
        boolean success = true;
        for (String path : paths) {
            if (!new File(path).delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread; the callback must not be null.
        callback.onComplete(success);
    }
}
