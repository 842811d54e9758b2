package com.lanlevan.dev502387.turque2020;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread. The listener is told on the main thread whether
 * every file was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface OnDeletedListener {
        void onDeleted(boolean success);
    }

    private final OnDeletedListener listener;

    public DeleteFileTask(OnDeletedListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            if (!new File(path).delete()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) listener.onDeleted(success);
    }
}
