/*
 * Tests AudioService on its own, without Host: the service is built with Robolectric and given a
 * three-track playlist, and commands go straight to onStartCommand, followed by idling the main
 * looper. The shadow media player stands in for every source, so nothing is fetched from the URL,
 * and the service's local broadcasts are recorded as "ACTION:extra" strings, letting tests assert
 * the exact order of events. Playback time moves only when a test advances the looper clock.
 */
package com.prirenia.bests;

import static android.os.Looper.getMainLooper;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * No server listens here; the media info provider below answers for every source.
     */
    private static final String URL = "http://localhost:8000/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        // LocalBroadcastManager is a static singleton, so it is reset so that receivers from
        // earlier tests do not see these broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.prirenia.bests.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // extra takes the last of the three string extras present and then gains
                // SEEK_POSITION as text, giving for example "POSITION_CHANGED:500", or
                // "TRACK_CHANGED:" when there is none.
                String a = intent.getAction(), extra = "";
                for (String key : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra("com.prirenia.bests.extra." + key)) {
                        extra = intent.getStringExtra("com.prirenia.bests.extra." + key);
                    }
                }
                if (intent.hasExtra("com.prirenia.bests.extra.SEEK_POSITION")) {
                    extra += intent.getIntExtra("com.prirenia.bests.extra.SEEK_POSITION", -1);
                }
                events.add(a.substring(a.lastIndexOf('.') + 1) + ":" + extra);
            }
        }, filter);
        // The host's part: every source plays 1 s after 10 ms of preparing, the bad one fails 5 ms in
        MediaInfo bad = new MediaInfo(1000, 10);
        // The error is scheduled at 5 ms, before the 10 ms preparation ends, so bad.mp3 never
        // reaches Playing.
        bad.scheduleErrorAtOffset(5, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(ds ->
                ds.equals(DataSource.toDataSource(URL + "bad.mp3")) ? bad : new MediaInfo(1000, 10));
        service = Robolectric.buildService(AudioService.class).create().get();
        list = playlist("low_tone.mp3", URL + "two.mp3", URL + "three.mp3");
        service.setPlaylist(list);
    }

    private static Playlist playlist(String... files) {
        // The titles are always One, Two, Three, so a list of two files uses One and Two.
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(null);
        e.playlistId = "test";
        e.setTracks(files, new String[] {"One", "Two", "Three"}, null, null);
        return e.build();
    }

    private void command(String action, int index) {
        // Each command uses startId 1; idling runs whatever the service posted to the main thread.
        service.onStartCommand(new Intent("com.prirenia.bests.audio.action." + action)
                .putExtra("com.prirenia.bests.extra.TRACK_INDEX", index), 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    private void playFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playIntentPlaysTheFirstTrackForMinusOne() {
        // Index -1 selects the first track, which must report a track change, Preparing, Playing
        // and then its title, in that order.
        command("PLAY", -1);
        playFor(20);
        assertEquals(Arrays.asList("TRACK_CHANGED:", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing",
                "NOW_PLAYING_TEXT_CHANGED:One"), events);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreamingNow());
        assertEquals(1000, service.getDuration());
        assertEquals(0, list.currentIndex());
    }

    @Test
    public void pauseThenPlayResumesTheTrack() {
        command("PLAY", 1);
        playFor(400);
        // A URL track counts as streaming, unlike the first, bundled file.
        assertTrue(service.isStreamingNow());
        command("PAUSE", 0);
        assertFalse(service.isActive());
        int position = service.getPosition();
        events.clear();
        command("PLAY", 1);
        // Resuming after a pause sends only Playing, with no new Preparing, and keeps the
        // position.
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), events);
        assertEquals(position, service.getPosition());
    }

    @Test
    public void nextAndPrevious() {
        command("PLAY", 0);
        command("NEXT", 0);
        assertEquals("Two", service.getCurrentTitle());
        command("PREVIOUS", 0);
        // Going back from index 0 wraps to the last track, index 2, "Three".
        command("PREVIOUS", 0);
        assertEquals("Three", service.getCurrentTitle());
        assertEquals(2, list.currentIndex());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        // next gives, by the mode's ordinal, the index expected after the track ends, with -1
        // meaning stopped; 1100 ms covers the 10 ms preparation plus the 1000 ms track, and
        // ONE_TRACK starts at 1 so that a replay differs from moving on.
        int[] next = {-1, 1, 0};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            command("PLAY", mode == Playlist.RepeatMode.ONE_TRACK ? 1 : 2);
            playFor(1100);
            int i = next[mode.ordinal()];
            assertEquals(i < 0 ? AudioService.PlaybackState.Stopped : AudioService.PlaybackState.Playing, service.getState());
            assertEquals(i < 0 ? "" : list.itemAt(i).title, service.getCurrentTitle());
        }
    }

    @Test
    public void seekMovesAndReportsThePosition() {
        command("PLAY", 1);
        playFor(20);
        service.seekTo(500);
        // The seek is reported through a posted broadcast, so the looper must idle before
        // POSITION_CHANGED:500 appears.
        shadowOf(getMainLooper()).idle();
        assertTrue(events.contains("POSITION_CHANGED:500"));
        assertEquals(500, service.getPosition());
    }

    @Test
    public void unplayableTracksReportErrors() {
        service.setPlaylist(playlist("missing.mp3", URL + "bad.mp3"));
        command("PLAY", 0);
        // The first track fails as soon as PLAY is handled, with no time passing; the error text
        // is "Unable to play " followed by the title.
        assertEquals("ERROR:Unable to play One", events.get(events.size() - 1));
        command("PLAY", 1);
        // bad.mp3 fails 5 ms in, so 50 ms is enough; the failure leaves the service Stopped.
        playFor(50);
        assertEquals("ERROR:Unable to play Two", events.get(events.size() - 1));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void playForAnotherListLoadsItFirst() throws Exception {
        // With no playlist, a PLAY carrying another playlist id makes the service start the given
        // load intent; the list arrives through onPlaylistLoaded, after which index 2 plays.
        service.setPlaylist(null);
        Intent load = Audio537969_PlaylistManager.createLoadIntent(app, "list.json");
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.prirenia.bests.extra.TRACK_INDEX", 2)
                .putExtra("com.prirenia.bests.extra.PLAYLIST_ID", "test")
                .putExtra("com.prirenia.bests.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        AudioService.onPlaylistLoaded(list);
        playFor(20);
        assertTrue(service.isPlaying());
        assertEquals("Three", service.getCurrentTitle());
    }
}
