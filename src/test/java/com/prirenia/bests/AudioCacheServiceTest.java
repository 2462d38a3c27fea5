/*
 * Tests the audio cache service against a local HTTP server on a free port, which serves a
 * 40000-byte body for three paths. Every cache broadcast is recorded by the last segment of its
 * action, so tests can check the order of events. Downloads go through app.startService, and
 * Host.pump then delivers them and waits on the intent service's worker looper, so results can be
 * checked right after. The last tests cover saving, loading and merging the cache file, and
 * AudioCacheMap dropping its oldest entry.
 */
package com.prirenia.bests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Host's constructor clears the registered map under this same name before each test.
     */
    private static final String FILE = "audio_cache.dat";
    private final Host host = new Host();
    private final Application app = host.app;
    /**
     * Filled in delivery order, for example DOWNLOADED then SAVED.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; base is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> respond(exchange, "audio/mpeg", null));
        server.createContext("/page.html", exchange -> respond(exchange, "text/html", null));
        // While the body of /slow.mp3 is being sent, this handler sends FileDownloader a cancel
        // for that URI from the server thread, so the cancel lands mid-download.
        server.createContext("/slow.mp3", exchange -> respond(exchange, "audio/mpeg", () ->
                ((FileDownloader) host.service(FileDownloader.class.getName())).onStartCommand(new Intent(
                        FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                        .putExtra(FileDownloader.EXTRA_FROM_URI, base + "/slow.mp3"), 0, 2)));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"SAVED", "LOADED", "DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction("com.prirenia.bests.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, for example "SAVED" from
                // "com.prirenia.bests.AudioCache.broadcast.SAVED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        cache = (AudioCacheService) host.service(AudioCacheService.class.getName());
        cache.setCurrentCache(FILE, false); // as the screen does; the file does not exist yet
        // Broadcasts caused by the set-up are cleared so each test sees only its own.
        host.pump();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        // stop(0) shuts down without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** The track: 40000 bytes of the given type; halfway is run once the headers are out. */
    private static void respond(HttpExchange exchange, String type, Runnable halfway) throws IOException {
        // The content type drives the result: audio/mpeg is stored, while text/html ends in ERROR.
        exchange.getResponseHeaders().set("Content-Type", type);
        // A fixed length of 40000 bytes is declared, which the download test matches against the
        // stored file size.
        exchange.sendResponseHeaders(200, 40000);
        OutputStream out = exchange.getResponseBody();
        try {
            // Flushing sends the headers before halfway runs, so the client is already reading
            // when the cancel arrives.
            out.flush();
            if (halfway != null) {
                halfway.run();
            }
            // Only the length matters, so the body is all zero bytes.
            out.write(new byte[40000]);
        } catch (IOException ignored) {
            // the client went away after a cancel
        }
        exchange.close();
    }

    /**
     * AUTOPLAY is true exactly when a PendingIntent is given, and it is passed alongside; the pump
     * runs the whole download before returning.
     */
    private void download(String uri, PendingIntent autoplay) {
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra("com.prirenia.bests.extra.FROM_URI", uri)
                .putExtra("com.prirenia.bests.extra.AUTOPLAY", autoplay != null)
                .putExtra("com.prirenia.bests.extra.AUTOPLAY_INTENT", autoplay));
        host.pump();
    }

    @Test
    public void downloadStoresTheFileSavesTheCacheAndSendsTheAutoplayIntent() {
        String uri = base + "/track.mp3";
        // The test.PLAY broadcast is the autoplay intent, which must be sent once the download
        // ends.
        download(uri, PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        assertEquals(40000, new File(cache.getFilePath(uri)).length());
        assertTrue(cache.getFilePath(uri).endsWith(".mp3"));
        assertTrue(cache.getItem(uri).pinned);
        assertEquals(CacheItem.ItemState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // DOWNLOADED must come before SAVED, and the cache file must then exist on disk.
        assertEquals(List.of("DOWNLOADED", "SAVED"), broadcasts);
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void requestForACachedFileLeavesTheServiceInTheBackground() {
        String uri = base + "/track.mp3";
        download(uri, null);
        // The service must be out of the foreground both after a real download and after a second
        // request for the already cached URI.
        assertTrue(shadowOf(cache).isForegroundStopped());
        download(uri, null);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInError() {
        String uri = base + "/page.html";
        download(uri, null);
        assertEquals(CacheItem.ItemState.ERROR, cache.getItem(uri).state);
        assertFalse(cache.hasFile(uri));
        // getFilePath still returns a path for the failed entry, but nothing is stored there.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertEquals("ERROR", broadcasts.get(0));
    }

    @Test
    public void cancelStopsARunningDownload() {
        String uri = base + "/slow.mp3";
        download(uri, null);
        // After the cancel, the entry is CANCELLED, the partial file is gone, and DOWNLOADED is
        // never sent.
        assertEquals(CacheItem.ItemState.CANCELLED, cache.getItem(uri).state);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "/track.mp3";
        download(uri, null);
        File file = new File(cache.getFilePath(uri));
        app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
                .putExtra("com.prirenia.bests.extra.FROM_URI", uri));
        // Deletion finishes off the main thread, so the test polls with pumping until DELETED
        // arrives.
        host.await(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.hasFile(uri));
    }

    @Test
    public void loadRestoresTheSavedEntries() {
        String uri = base + "/track.mp3";
        download(uri, null);
        String path = cache.getFilePath(uri);
        // Clearing the registered map leaves only the saved file; isTracked is still false before
        // the pump, which shows that loading happens when the pump runs.
        AudioCacheService.registerCache(FILE, null); // forget the map: only the file is left
        cache.setCurrentCache(FILE, false);
        assertFalse(cache.isTracked(uri));
        host.pump();
        assertEquals(CacheItem.ItemState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals(path, cache.getFilePath(uri));
        assertTrue(cache.hasFile(uri));
    }

    @Test
    public void mergeTakesInASecondCacheFileAndDeletesIt() throws Exception {
        // The first argument is the entry limit, as the eviction test shows with 2; no removal
        // listener is set here.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setState("http://other/a.mp3", CacheItem.ItemState.QUEUED);
        AudioCacheSaver.write(app, "Audio537969_cache.dat", other);
        cache.setItemState("http://current/b.mp3", CacheItem.ItemState.READY);
        // The loader reads the second file and merges it into the current map; both the merged
        // QUEUED entry and the existing READY entry must survive.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra("com.prirenia.bests.extra.FILENAME", "Audio537969_cache.dat")
                .putExtra("com.prirenia.bests.extra.MERGE_AND_DELETE", true));
        host.pump();
        assertEquals(CacheItem.ItemState.QUEUED, cache.getItem("http://other/a.mp3").state);
        assertEquals(CacheItem.ItemState.READY, cache.getItem("http://current/b.mp3").state);
        assertTrue(broadcasts.contains("LOADED"));
        // Deleting the merged file happens asynchronously, and isNotFound must then report it as
        // missing.
        host.await(() -> !app.getFileStreamPath("Audio537969_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio537969_cache.dat"));
    }

    @Test
    public void oldestEntryPastTheLimitGoesWithItsFile() throws IOException {
        List<String> removed = new ArrayList<>();
        // A limit of 2 entries; the listener records each removal as uri, path and success flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> removed.add(uri + " " + path + " " + success));
        File file = new File(map.getDirectory(), "a.mp3");
        // The map's directory may not exist yet, so it is created before the file.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // a gets a file and is marked downloaded, then b and c are added; the third entry pushes a
        // out as the oldest, so its file is deleted and the listener reports success true.
        map.setFileName("a", "a.mp3");
        map.setDownloaded("a", true);
        map.setState("b", CacheItem.ItemState.READY);
        map.setState("c", CacheItem.ItemState.READY);
        assertFalse(map.contains("a"));
        assertTrue(map.contains("b") && map.contains("c"));
        assertFalse(file.exists());
        assertEquals(List.of("a " + file.getPath() + " true"), removed);
    }
}
