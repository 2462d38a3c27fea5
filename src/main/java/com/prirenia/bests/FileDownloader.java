/*
 * Runs downloads in an IntentService, whose single worker takes requests in order, and reports
 * each stage by local broadcast. onStartCommand runs on the main thread as each intent arrives,
 * before it is queued: it records the URI in active and turns a CANCEL into a mark in cancelled.
 * The worker checks that mark before connecting and before every read. Both sets are guarded by
 * locking on active, and both are cleared for a URI once its request ends, whatever the outcome.
 */
package com.prirenia.bests;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time, and answers with DOWNLOADING,
 * PROGRESS, then DOWNLOADED, ERROR or CANCELLED. Every answer carries the request's extras
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT). A CANCEL action for the same
 * FROM_URI stops a queued or running download; for none it answers CANCELLED at once.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.prirenia.bests.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.prirenia.bests.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.prirenia.bests.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.prirenia.bests.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.prirenia.bests.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.prirenia.bests.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.prirenia.bests.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.prirenia.bests.extra.TO_PATH";
    static final String EXTRA_ERROR_MESSAGE = "com.prirenia.bests.extra.ERROR_MESSAGE";
    static final String EXTRA_PROGRESS_BYTES = "com.prirenia.bests.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.prirenia.bests.extra.TOTAL_BYTES";
    static final String EXTRA_ACCEPT_HEADER = "com.prirenia.bests.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.prirenia.bests.extra.UNACCEPTABLE_MIME_TYPES";

    // URIs queued or downloading, and those of them a CANCEL asked to stop
    private final Set<String> active = new HashSet<>();
    private final Set<String> cancelled = new HashSet<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    // Sends a broadcast carrying the request's extras
    static void answer(Context context, String action, Intent request, Intent extras) {
        // Extras from request are copied first, so a key in extras with the same name overrides
        // the request's value.
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        // This is the only point where a CANCEL acts, because the single worker would reach it
        // only after the download it targets had ended.
        synchronized (active) {
            if (!ACTION_CANCEL.equals(intent.getAction())) {
                active.add(uri);
            } else if (active.contains(uri)) {
                cancelled.add(uri);
            } else {
                answer(this, BROADCAST_CANCELLED, intent, null);
            }
        }
        // Every intent, CANCEL included, is still queued for the worker, which skips CANCELs.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return; // handled in onStartCommand
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        synchronized (active) {
            active.add(uri);
        }
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            // A CANCEL that came while this request was still queued is caught here, before any
            // connection is opened.
            if (isCancelled(uri)) {
                answer(this, BROADCAST_CANCELLED, intent, null);
                return;
            }
            answer(this, BROADCAST_DOWNLOADING, intent, null);
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // Timeouts are in milliseconds, 15 s to connect and 30 s between reads; either one
            // expiring throws an IOException that ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps any 2xx code: 206 / 100 is 2 and passes, while 304 / 100 is 3
            // and becomes an ERROR.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            // Parameters and case are dropped before the refusal check, so "Audio/MPEG; charset=x"
            // is compared as "audio/mpeg"; a missing header gives the empty string.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is passed on as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            getExternalFilesDir(null); // on Android 11+ only this creates the app's own folder
            file.getParentFile().mkdirs();
            // copy returns false only for a cancel, so the partly written file is removed and
            // CANCELLED is sent instead of DOWNLOADED.
            if (!copy(connection.getInputStream(), file, uri, total, intent)) {
                file.delete();
                answer(this, BROADCAST_CANCELLED, intent, null);
                return;
            }
            answer(this, BROADCAST_DOWNLOADED, intent, null);
        } catch (IOException | RuntimeException e) {
            // Any IO or runtime failure, a malformed URL included, removes the partial file; a
            // null message is sent as the text "null".
            file.delete();
            answer(this, BROADCAST_ERROR, intent, new Intent().putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Clearing both marks lets a later request for the same URI start afresh instead of
            // being seen as cancelled.
            synchronized (active) {
                active.remove(uri);
                cancelled.remove(uri);
            }
        }
    }

    // Copies the body to the file with PROGRESS now and then; false when cancelled on the way
    private boolean copy(InputStream in, File file, String uri, long total, Intent request) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[16384];
            long done = 0, lastReport = 0;
            int n;
            // The cancel mark is checked before every read, so a cancel stops the copy after at
            // most one more buffer.
            while (!isCancelled(uri) && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                // lastReport starts at 0, so the first chunk always reports; after that PROGRESS
                // goes out at most once every 500 ms.
                if (now - lastReport >= 500) {
                    lastReport = now;
                    answer(this, BROADCAST_PROGRESS, request, new Intent()
                            .putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                }
            }
            // Checked again after the loop, so a cancel that arrived after the last read still
            // counts and the caller deletes the file.
            return !isCancelled(uri);
        } finally {
            // Both streams are closed on every exit, a failed write included, before the caller
            // keeps or deletes the file.
            out.close();
            in.close();
        }
    }

    /**
     * Reads under the same lock that onStartCommand writes under, so the worker sees a cancel made
     * on the main thread.
     */
    private boolean isCancelled(String uri) {
        synchronized (active) {
            return cancelled.contains(uri);
        }
    }
}
