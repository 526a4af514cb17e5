package com.mivorio.dev476632.app473538;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on it whether it succeeded.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface TaskCallback {
        void onResult(boolean ok);
    }

    private final TaskCallback callback;

    public FileDeleteTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        callback.onResult(ok);
    }
}
