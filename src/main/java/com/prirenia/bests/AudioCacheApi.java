/*
 * Per-track queries and updates of the audio cache, keyed by the track's URI string.
 */
package com.prirenia.bests;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its clients for one track, keyed by the track's URI.
 */
public interface AudioCacheApi {
    interface StatusListener {
        /**
         * Gets the URI and the entry's new state. AudioCacheMap calls it only when a setter
         * actually changed something.
         */
        void onStatusChanged(String uri, CacheItem.ItemState state);
    }

    boolean isTracked(String track);

    boolean hasFile(String track);

    String getFilePath(String track);

    CacheItem getItem(String track);

    void setItemState(String track, CacheItem.ItemState state);

    void setItemProgress(String track, int progress);

    void setItemPinned(String track, boolean pinned);

    boolean startDownload(String uri);

    boolean download(String suri, boolean override, boolean autoplay, PendingIntent pendingIntent);

    boolean delete(String suri);
}
