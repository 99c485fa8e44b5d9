package com.PelreTo.bestsongsi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells the callback on the main thread whether it went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onDone(boolean deleted);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override protected void onPostExecute(Boolean deleted) {
        callback.onDone(deleted);
    }
}
