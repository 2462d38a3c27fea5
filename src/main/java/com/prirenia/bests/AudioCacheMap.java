/*
 * An insertion-ordered map from track URI to CacheItem that bounds its size, converts itself to
 * and from JSON, and reports changes. Every setter goes through itemFor, which creates a missing
 * entry, so any write can also evict the oldest one. The public methods lock on the map, and both
 * listeners run while that lock is held.
 */
package com.prirenia.bests;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's entries, track URI to CacheItem, oldest first. Past maxSize the oldest entry goes,
 * and its file is deleted and reported to removalListener. Every change of an entry is reported to
 * statusListener with the entry's state.
 */
public class AudioCacheMap {
    public interface RemovalListener {
        void onRemoved(String uri, String path, boolean success);
    }

    // Holds nothing: with size 0 every entry put in is dropped at once
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read on every eviction, so it may be set after construction. When null, evictions are
     * silent.
     */
    public RemovalListener removalListener;
    public AudioCacheApi.StatusListener statusListener;
    /**
     * Uses insertion order rather than access order, so reads never make an entry newer. readJson
     * re-inserts entries to make them newest.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, RemovalListener removalListener) {
        this.removalListener = removalListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each insertion. With maxSize 2, for example, adding a third URI
                // evicts the first one that was inserted.
                if (size() <= maxSize) {
                    return false;
                }
                String fileName = eldest.getValue().fileName;
                File file = new File(getDirectory(), fileName == null ? "" : fileName);
                // The entry is dropped even when it names no file or the delete fails. The
                // listener hears only of files that existed, with success false when delete()
                // failed.
                if (fileName != null && fileName.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    if (AudioCacheMap.this.removalListener != null) {
                        AudioCacheMap.this.removalListener.onRemoved(eldest.getKey(), file.getPath(), success);
                    }
                }
                return true;
            }
        };
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    // The entry is marked downloaded and names a file
    public synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        // Depends on the pinned flag, not the state: an entry with a file name but pinned false
        // reports no file.
        return item != null && item.pinned && item.fileName != null && item.fileName.length() > 0;
    }

    // The full path of the track's file, "" when the entry names none
    public synchronized String getFilePath(String uri) {
        String fileName = getFileName(uri);
        // Resolved against getDirectory(), so "abc.mp3" becomes
        // ".../Android/data/com.prirenia.bests/files/Music/abc.mp3".
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    // The app's own folder on shared storage (what Context.getExternalFilesDir(DIRECTORY_MUSIC) gives)
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.prirenia.bests/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets CacheItem.empty(), and no entry is added.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.ItemState getItemState(String uri) {
        return getItem(uri).state;
    }

    public synchronized void setState(String uri, CacheItem.ItemState state) {
        setProgressAndState(uri, itemFor(uri).progress, state);
    }

    public synchronized void setProgress(String uri, int progress) {
        setProgressAndState(uri, progress, itemFor(uri).state);
    }

    public synchronized void setProgressAndState(String uri, int progress, CacheItem.ItemState state) {
        CacheItem item = itemFor(uri);
        // Nothing is reported when both values are unchanged, so repeated identical progress
        // updates stay silent.
        if (item.progress != progress || item.state != state) {
            item.progress = progress;
            item.state = state;
            changed(uri, item);
        }
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = itemFor(uri);
        if (item.pinned != downloaded) {
            item.pinned = downloaded;
            changed(uri, item);
        }
    }

    public synchronized void setFileName(String uri, String fileName) {
        CacheItem item = itemFor(uri);
        // The new name must be non-null, because equals is called on it.
        if (!fileName.equals(item.fileName)) {
            item.fileName = fileName;
            changed(uri, item);
        }
    }

    // A name no other download has, keeping the extension of the URI's last segment
    public String newFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        return UUID.randomUUID().toString() + (dot >= 0 ? segment.substring(dot) : "");
    }

    // Puts copies of the other map's entries in this one, replacing entries for the same URIs
    public void copyFrom(AudioCacheMap other) {
        JSONArray entries;
        try {
            // The other map's lock is held only while it serializes, and this map's lock only
            // while reading, so the two locks are never held together.
            entries = other.toJson();
            synchronized (this) {
                readJson(entries);
            }
        } catch (JSONException e) {
            // The JSON was produced by toJson just before, so a failure here is reported as an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            array.put(new JSONObject().put("uri", e.getKey()).put("pinned", item.pinned)
                    .put("fileName", item.fileName).put("state", item.state.name()).put("progress", item.progress));
        }
        return array;
    }

    synchronized void readJson(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.pinned = o.getBoolean("pinned");
            item.fileName = o.getString("fileName");
            item.state = CacheItem.ItemState.valueOf(o.getString("state"));
            item.progress = o.getInt("progress");
            // Removing first moves an existing URI to the newest position; a plain put would keep
            // it where it was.
            items.remove(o.getString("uri"));
            items.put(o.getString("uri"), item);
        }
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // Creating an entry in a full map evicts the oldest entry at once.
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, item.state);
        }
    }
}
