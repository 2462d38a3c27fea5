/*
 * Reads a bundled track's metadata on a background thread from the byte range of an asset
 * descriptor. It hands a PlaylistInfo, or null on failure, to the callback on the main thread.
 */
package com.prirenia.bests;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled track's artist, album and year; it closes the descriptor it is given. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final InfoCallback callback;

    AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A bundled asset can share one file with others, so the offset and length select just
            // its bytes.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return new PlaylistInfo(retriever);
        } catch (RuntimeException e) {
            // Unreadable data leads to null, which the callback receives as its PlaylistInfo.
            return null;
        } finally {
            try {
                // Runs on success and failure alike, so the retriever is released and the
                // descriptor closed either way.
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                // Nothing is left to do with either.
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.onInfoLoaded((PlaylistInfo) info);
    }
}
