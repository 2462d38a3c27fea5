/*
 * Each start intent is handled in turn on the IntentService's worker thread. onHandleIntent reads
 * the item and the ringtone type, and open picks the source stream. copy writes that stream either
 * through MediaStore (Android Q and later) or to a file that is then registered. Exactly one local
 * broadcast ends every intent, whatever happened, so a listener can always clear its waiting
 * state.
 */
package com.prirenia.bests;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (bundled from the
 * assets, from the audio cache's file when it was downloaded, or else from its URL) into the
 * public folder of that kind, adds it to MediaStore with the matching flag, sets it as the default
 * and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * A missing item makes open throw a NullPointerException, which the catch turns into an ERROR
     * broadcast.
     */
    static final String EXTRA_AUDIO_ITEM = "com.prirenia.bests.SetRingtoneService.AUDIO_ITEM";
    /**
     * Asset subfolder put in front of an asset item's url; null or empty means the asset root.
     */
    static final String EXTRA_AUDIO_FOLDER = "com.prirenia.bests.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Missing means TYPE_RINGTONE; any value other than notification or alarm is written to the
     * Ringtones folder.
     */
    static final String EXTRA_RINGTONE_TYPE = "com.prirenia.bests.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Both broadcasts are local to the app and carry no extras.
     */
    static final String BROADCAST_RINGTONE_SET = "com.prirenia.bests.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.prirenia.bests.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Maps TYPE_NOTIFICATION to Notifications, TYPE_ALARM to Alarms, and everything else to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentResolver resolver = getContentResolver();
        // Stays false unless MediaStore returned a row and the default was set, so any exception
        // or null row reports ERROR.
        boolean done = false;
        // try-with-resources closes the source stream on every path, including when the copy
        // throws.
        try (InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER))) {
            // The last path segment names both the file and the MediaStore entry, e.g.
            // "tones/low.mp3" gives "low.mp3".
            String name = Uri.parse(item.url).getLastPathSegment();
            // Guessed from the extension alone; an unknown extension yields null and falls back to
            // audio/mpeg below.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For the three known types exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // Keeps the tone out of music listings.
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file in the public folder and opens it for writing.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // copy closes the output stream that MediaStore opened, which completes the write.
                copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                // Overwrites any existing file of the same name in that folder.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // A row left by an earlier copy of the same file would refuse the new one.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (uri != null) {
                // Writes a system setting, which needs the write-settings permission; a refusal
                // surfaces as a RuntimeException and is caught below.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                done = true;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
    }

    /**
     * Tries its sources in a fixed order: assets for bundled items, then a cached download, then
     * the network. The caller owns the returned stream and closes it.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "tones" and url "a.mp3" this opens the asset "tones/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // getCache may return null; in that case the track is read from its URL.
        if (cache != null && cache.hasFile(item.url)) {
            return new FileInputStream(cache.getFilePath(item.url));
        }
        return new URL(item.url).openStream();
    }

    /**
     * Closes target when it finishes but leaves in open for the caller to close.
     */
    private static void copy(InputStream in, OutputStream target) throws IOException {
        try (OutputStream out = target) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
