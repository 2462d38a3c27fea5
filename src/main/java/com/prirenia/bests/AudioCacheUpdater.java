/*
 * Records a finished download in a named cache file on the worker thread. It uses the map
 * registered under that name if there is one, otherwise it reads the file or starts an empty map.
 * It then sets the entry's file name, pinned flag and state, writes the whole map back and answers
 * with the request intent.
 */
package com.prirenia.bests;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records in the cache file AUDIO_CACHE_FILENAME (not the current one) that KEY
 * was downloaded to PATH, and answers SAVED, or ERROR, with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.prirenia.bests.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.prirenia.bests.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.prirenia.bests.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Its id 2 differs from AudioCacheSaver's 1, so both services can run in the foreground at
        // once with separate notifications.
        AudioCacheSaver.showForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without an answer.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.prirenia.bests.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.prirenia.bests.extra.KEY");
        String path = intent.getStringExtra("com.prirenia.bests.extra.PATH");
        try {
            // The registered map if that file is open somewhere, else the file itself
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A map read here is not registered, so the change lives only in the rewritten
                // file.
                map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Only the last path component is kept, so "/x/Music/a.mp3" is stored as "a.mp3".
            // getFilePath later resolves it against getDirectory(), so the download must sit in
            // that folder to be found.
            map.setFileName(uri, new File(path).getName());
            // Each of the three setters notifies the map's statusListener if something changed.
            // Afterwards the entry has a name and pinned true, which together make hasFile true.
            map.setDownloaded(uri, true);
            map.setState(uri, CacheItem.ItemState.DOWNLOADED);
            // A registered map is changed in place, so its readers see the update before the file
            // is written.
            AudioCacheSaver.write(this, filename, map);
            FileDownloader.answer(this, BROADCAST_SAVED, intent, null);
        } catch (IOException | JSONException e) {
            FileDownloader.answer(this, BROADCAST_ERROR, intent, null);
        }
    }
}
