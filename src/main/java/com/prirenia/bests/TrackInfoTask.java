/*
 * Result is Object so that each subclass can return its own result type and cast it back in
 * onPostExecute; no progress is published.
 */
package com.prirenia.bests;

import android.os.AsyncTask;

/**
 * A background lookup for the track info dialog. Its parameter is what the lookup reads (a stream
 * URL, an asset or a track URL); subclasses report their result to their callback in
 * onPostExecute, so a cancelled task reports nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Told about a live stream's status. onWarning gets the stream URL and -1 (server unreachable)
     * or -3 (status page unreadable), from the background thread, before onTrackLoaded.
     */
    interface LoadCallback {
        /**
         * Called from onPostExecute, so it runs on the main thread.
         */
        void onTrackLoaded(TrackMetadata metadata);

        void onWarning(String streamUrl, int warnCode);
    }
}
