/*
 * Writes a registered cache to private storage. It also provides the foreground notification that
 * AudioCacheUpdater uses too. Each start first puts the service in the foreground. The worker
 * thread then looks up the map by file name, serialises it as UTF-8 JSON and answers through
 * FileDownloader.answer with the request intent.
 */
package com.prirenia.bests;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's files
 * folder (a JSON array of entries, oldest first) and answers SAVED, or ERROR. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.prirenia.bests.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.prirenia.bests.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification a foreground cache service shows, on AudioCacheService's channel
    static void showForeground(Service service, int id) {
        // The notification is ongoing, so it cannot be swiped away while the work runs.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // Serialisation finishes before the file is opened, so a JSONException leaves the existing
        // file untouched.
        byte[] bytes = map.toJson().toString().getBytes("UTF-8");
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the intent is queued for the worker, so the service is
        // already in the foreground when the write begins. Its id 1 differs from the updater's 2.
        showForeground(this, 1);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            // An unregistered name is turned into an IOException so it follows the same ERROR path
            // as a failed write.
            if (map == null) {
                throw new IOException("No cache registered for " + filename);
            }
            write(this, filename, map);
            FileDownloader.answer(this, BROADCAST_SAVED, intent, null);
        } catch (IOException | JSONException e) {
            FileDownloader.answer(this, BROADCAST_ERROR, intent, null);
        }
    }
}
