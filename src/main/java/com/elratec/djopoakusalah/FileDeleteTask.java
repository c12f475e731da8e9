package com.elratec.djopoakusalah;

import android.os.AsyncTask;

import java.io.File;

/*
 Deletes the path given to execute() off the main thread, then reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is also false when there was no file to delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread. A null callback just drops the result.
        if (callback != null) callback.onDeleted(deleted);
    }
}
