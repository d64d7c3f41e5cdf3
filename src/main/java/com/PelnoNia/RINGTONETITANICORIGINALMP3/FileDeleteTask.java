package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.os.AsyncTask;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    public FileDeleteTask(DeleteCallback cb) {
        callback = cb;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file was missing or could not
        // be deleted.
        return new java.io.File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread.
        callback.onResult(deleted);
    }
}
