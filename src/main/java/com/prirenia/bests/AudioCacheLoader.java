/*
 * Loads a saved cache on the IntentService worker thread. It confirms the name is not marked not
 * found and the private file exists, then parses the file into an AudioCacheMap. It registers that
 * map with AudioCacheService under the file name and reports the outcome through
 * FileDownloader.answer, passing the request intent back.
 */
package com.prirenia.bests;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the cache file FILENAME from the app's files folder, registers the map with
 * AudioCacheService and then answers LOADED; FILE_NOT_FOUND when the file is missing or marked not
 * found, ERROR when it cannot be read. Answers carry the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.prirenia.bests.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.prirenia.bests.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.prirenia.bests.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.prirenia.bests.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Either check sends FILE_NOT_FOUND and skips reading, so a missing file is never reported
        // as ERROR.
        if (AudioCacheService.isNotFound(this, filename) || !getFileStreamPath(filename).exists()) {
            FileDownloader.answer(this, BROADCAST_FILE_NOT_FOUND, intent, null);
            return;
        }
        try {
            // Registration happens before LOADED is sent, so a receiver of LOADED can fetch the
            // map right away.
            AudioCacheService.registerCache(filename, read(this, filename));
            FileDownloader.answer(this, BROADCAST_LOADED, intent, null);
        } catch (IOException | JSONException | RuntimeException e) {
            FileDownloader.answer(this, BROADCAST_ERROR, intent, null);
        }
    }

    // Reads a cache file that AudioCacheSaver.write wrote
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            // The whole file is collected before decoding, so a UTF-8 character split across two
            // reads still decodes correctly.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // The map is bounded by the default size, so a file with more entries than that evicts its
        // oldest ones while loading and deletes their files, unreported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.readJson(new JSONArray(bytes.toString("UTF-8")));
        return map;
    }
}
