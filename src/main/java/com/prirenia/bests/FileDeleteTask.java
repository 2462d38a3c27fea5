/*
 * Deletes files on a background thread and hands one success flag to the listener on the main
 * thread; with no paths at all the flag is true.
 */
package com.prirenia.bests;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports whether every one is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void deleted(boolean successful);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already missing counts as deleted; one failure keeps ok false for the
            // rest of the loop, though later paths are still tried.
            ok &= file.delete() || !file.exists();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (listener != null) {
            listener.deleted(ok);
        }
    }
}
