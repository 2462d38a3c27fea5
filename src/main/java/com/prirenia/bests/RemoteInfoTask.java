/*
 * In doInBackground, opens the URL in a MediaMetadataRetriever, copies three tags into a
 * PlaylistInfo and releases the retriever, then hands that result, or null, to the callback.
 */
package com.prirenia.bests;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote track's artist, album and year from its URL. */
final class RemoteInfoTask extends TrackInfoTask<String> {
    private final InfoCallback callback;

    RemoteInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that reads over the network.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new PlaylistInfo(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be opened, or an empty urls array, ends here as null, which the
            // callback takes as a failure.
            return null;
        } finally {
            // Released on every path; the PlaylistInfo already holds its own strings.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to do with it.
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        // The Object result is cast back to PlaylistInfo; null stays null.
        callback.onInfoLoaded((PlaylistInfo) info);
    }
}
