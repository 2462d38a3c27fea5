/*
 * Holds one cache entry's mutable status: a pinned flag, a file name, a lifecycle state starting
 * at NONE and an int progress, all set directly by their owners.
 */
package com.prirenia.bests;

/**
 * One track's entry in an AudioCacheMap. pinned is the downloaded flag; fileName is the file's
 * name in the map's directory.
 */
public class CacheItem {
    public enum ItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean pinned;
    public String fileName = "";
    public ItemState state = ItemState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
