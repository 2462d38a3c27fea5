/*
 * Drives Audio537969_PlaylistManager through Robolectric intent services and records every local
 * broadcast it sends as an "ACTION:extra" string, so each test compares the whole event sequence
 * in order. setUp gives each test a fresh broadcast manager and clears the current playlist, which
 * is static and so shared by all tests. expand() is the common starting point: it seeds a current
 * playlist holding only an id, sends EXPAND with four resource arrays and asks for a save to
 * list.json, which the LOAD tests then read back. Intents are handled synchronously on the test
 * thread, and the main looper is idled afterwards so queued broadcasts reach the receiver before
 * any assertion.
 */
package com.prirenia.bests;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are PREFIX plus "action." or "broadcast.", while extra keys use
     * EXTRA, which lacks the Audio537969 segment; both must match the manager's strings exactly or
     * nothing is received.
     */
    private static final String PREFIX = "com.prirenia.bests.Audio537969.PlaylistManager.";
    private static final String EXTRA = "com.prirenia.bests.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Dropping the singleton makes getInstance build a new manager for this test's
        // application, so receivers registered by earlier tests, each writing into its own events
        // list, no longer get these broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + a);
        }
        // An intent matches only if all of its categories are in the filter, so this lets
        // broadcasts that carry the default category through as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String a = intent.getAction();
                // STATUS wins over PLAYLIST_ID; a broadcast with neither is recorded with "null",
                // as PLAYLIST_SAVED is in the expand test.
                String extra = intent.hasExtra(EXTRA + "STATUS") ? intent.getStringExtra(EXTRA + "STATUS")
                        : intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                // Keeps only the text after the last dot, e.g. "...broadcast.PLAYLIST_LOADED" with
                // id "Audio537969/playlist_0" becomes "PLAYLIST_LOADED:Audio537969/playlist_0".
                events.add(a.substring(a.lastIndexOf('.') + 1) + ":" + extra);
            }
        }, filter);
        Audio537969_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Intent intent(String action) {
        // Every action names the same file, so a playlist saved by EXPAND is the one a later LOAD
        // in the same test finds.
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", "list.json");
    }

    // The host's part: the manager handles the intent on this thread
    private void handle(IntentServiceController<Audio537969_PlaylistManager> controller) {
        // handleIntent runs the service's work on this thread; the idle then delivers broadcasts
        // that were posted to the main looper, and without it events would still be empty.
        controller.handleIntent();
        shadowOf(getMainLooper()).idle();
    }

    private void handle(Intent intent) {
        handle(Robolectric.buildIntentService(Audio537969_PlaylistManager.class, intent).create());
    }

    private void expand() {
        Playlist.PlaylistExpander listing = new Playlist.PlaylistExpander(app);
        listing.playlistId = "Audio537969/playlist_0";
        // The list starts with an id and no tracks; EXPAND fills it from the arrays, and
        // SAVE_AFTER_EXPANDING adds the save, hence two events.
        Audio537969_PlaylistManager.setCurrentPlaylist(listing.build());
        handle(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio537969_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio537969_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio537969_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio537969_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() {
        expand();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED:Audio537969/playlist_0", "PLAYLIST_SAVED:null"), events);
        // One playlist entry per entry of the files array, so the expanded list never drops or
        // adds tracks.
        assertEquals(app.getResources().getStringArray(R.array.Audio537969_track_files).length,
                Audio537969_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.SAVED, Audio537969_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandHandsTheExpandedListToAWaitingPlay() {
        // Every data source is given a 1000 ms duration and a 10 ms preparation delay; without a
        // provider the shadow player rejects data sources it does not know.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // A play request for the same playlist id, carrying a pending load intent, is started
        // before any list exists; the expansion that follows must reach this waiting service,
        // which then reports the first title.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.prirenia.bests.extra.PLAYLIST_ID", "Audio537969/playlist_0")
                .putExtra("com.prirenia.bests.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0,
                                Audio537969_PlaylistManager.createLoadIntent(app, "list.json"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        expand();
        assertEquals("Low Tone", service.getCurrentTitle());
    }

    @Test
    public void loadOfAFreshFileHandsTheListOver() {
        expand();
        Playlist saved = Audio537969_PlaylistManager.getCurrentPlaylist();
        // Clearing the static list makes the LOAD below the only way getCurrentPlaylist can be
        // non-null again.
        Audio537969_PlaylistManager.setCurrentPlaylist(null);
        events.clear();
        handle(intent("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED:Audio537969/playlist_0"), events);
        assertEquals(saved.items, Audio537969_PlaylistManager.getCurrentPlaylist().items);
        assertEquals(PlaylistStatus.FRESH, Audio537969_PlaylistManager.readStatus(app));
    }

    @Test
    public void staleOrMissingFilesAreNotLoaded() throws InterruptedException {
        // No expansion has run yet, so the file is absent and LOAD reports NOT_FOUND.
        handle(intent("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), events);
        expand();
        events.clear();
        // Sleeping 20 ms makes the saved file older than the 10 ms allowed below, so LOAD reports
        // STALE; with a shorter sleep the result could be a fresh load.
        Thread.sleep(20);
        handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), events);
    }

    @Test
    public void cancelReportsCancelled() {
        IntentServiceController<Audio537969_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio537969_PlaylistManager.class, intent("LOAD")).create();
        // CANCEL arrives through onStartCommand before handleIntent processes the queued LOAD, so
        // that load ends with the cancellation error and no other event.
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        handle(controller);
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), events);
    }
}
