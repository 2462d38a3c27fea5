/*
 * Runs Audio537969's track list through its context menus under Robolectric. setUp serves files
 * from a temporary folder over a local HTTP server and saves a playlist that points at it. It then
 * launches the screen through Host, whose pump and await let queued and background work finish.
 * Each test long-presses a row, picks a menu group by id and checks what follows: a started
 * intent, a dialog, a toast, a service's state or a MediaStore row. Rows 0 to 3 are the bundled
 * tone, another track, the remote file and the live stream, going by the resource arrays the tests
 * use.
 */
package com.prirenia.bests;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio537969MenuTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Host host = new Host();
    private HttpServer server;
    private String base;
    private ActivityController<Audio537969> controller;
    private Audio537969 screen;

    /**
     * The screen's track list as a later start loads it: the resource arrays' list, saved, with its
     * remote file and live stream on the stand-in server that this test starts on a free port.
     */
    @Before
    public void setUp() throws IOException {
        // The 40000 bytes come back as the downloaded file's length in
        // downloadAndPlayFromTheMenuThenDeleteIt.
        Files.write(folder.newFile("remote.mp3").toPath(), new byte[40000]);
        Files.write(folder.newFile("live.mp3").toPath(), new byte[4000]);
        // Port 0 takes a free port. The 100 and 128 reappear in trackInfo's live-stream text as
        // maximum listeners and bitrate.
        server = StreamServer.start(0, folder.getRoot(), "live.mp3", 100, 128);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Resources res = host.app.getResources();
        String[] files = res.getStringArray(R.array.Audio537969_track_files);
        for (int i = 0; i < files.length; i++) {
            // The arrays point at localhost:8000. Only the saved copy is rewritten, and the
            // refresh test relies on that to tell the two lists apart.
            files[i] = files[i].replace("http://localhost:8000/", base);
        }
        Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(host.app);
        list.playlistId = "Audio537969/playlist_0";
        list.className = Audio537969.class.getName();
        list.setTracks(files, res.getStringArray(R.array.Audio537969_track_titles),
                res.getStringArray(R.array.Audio537969_track_descriptions), res.getStringArray(R.array.Audio537969_track_types));
        // The screen loads this file at launch instead of building the list from the arrays.
        new Playlist.Loader(list.build()).save(host.app, "Audio537969_playlist.json");
        host.app.getSharedPreferences("Audio537969", 0).edit().putInt("currentTrack", -1).commit();
        // A null saved state gives a fresh start.
        controller = host.launch(null);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // Stops at once so the port is freed before the next test.
        server.stop(0);
    }

    /** Long-presses the track's row and returns the groups its context menu offers. */
    private List<Integer> menu(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        // Without this frame no row would be laid out, and findViewHolderForAdapterPosition would
        // return null.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame: the list lays out its rows
        assertTrue(list.findViewHolderForAdapterPosition(index).itemView.performLongClick());
        // Under Robolectric the context menu is shown as the latest AlertDialog, with one list
        // entry per menu item.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            groups.add(((MenuItem) items.getItemAtPosition(i)).getGroupId());
        }
        return groups;
    }

    /** Chooses the item of that group in the track's context menu; returns the dialog it opened at once. */
    private Dialog choose(int index, int group) {
        // Fails with the group number when the track's menu does not offer it, e.g. a pause entry
        // on a track that is not playing.
        int position = menu(index).indexOf(group);
        assertTrue("no group " + group, position >= 0);
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, position, position);
        // Captured before pump, which may replace this dialog, as the info lookup does with its
        // progress dialog.
        Dialog opened = ShadowDialog.getLatestDialog();
        host.pump();
        return opened;
    }

    @Test
    public void shareSendsListeningTo() {
        // Group 4 on row 2, the remote track, sends an ACTION_SEND whose text is "Listening to",
        // the title and the URL.
        choose(2, 4);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote Tone " + base + "remote.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The texts that the track info dialog shows, once the progress dialog has made way for it. */
    private String trackInfo(int index) throws Exception {
        // Group 6 starts the lookup and shows a ProgressDialog at once; await waits until another
        // dialog takes its place.
        Dialog progress = choose(index, 6);
        assertTrue(progress instanceof ProgressDialog);
        host.await(() -> ShadowDialog.getLatestDialog() != progress);
        Dialog info = ShadowDialog.getLatestDialog();
        // The host's removeDialog forgets dialog 3 without dismissing it: what the screen shows last counts.
        assertTrue(info.isShowing() && shadowOf(screen).getLastShownDialogId() == 2);
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView text = info.findViewById(id);
            // Only visible fields are appended, each followed by '|', so a hidden field adds
            // nothing to the string.
            if (text.getVisibility() == View.VISIBLE) {
                shown.append(text.getText()).append('|');
            }
        }
        // Dismissed so the next lookup's dialogs are compared against a clean state.
        info.dismiss();
        // Line breaks become "/", so a multi-line field compares as one string, as the live
        // stream's listener and bitrate lines show.
        return shown.toString().replace(System.getProperty("line.separator"), "/");
    }

    private static void addTags(DataSource source, String artist, String album, String year) {
        // The metadata shadow returns these tags only for a data source equal to the one the
        // screen opens.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void trackInfoForBundledRemoteAndLiveTracks() throws Exception {
        try (AssetFileDescriptor afd = host.app.getAssets().openFd("low_tone.mp3")) {
            // The bundled track is keyed by its asset's file descriptor, offset and length, and
            // the remote track by its URL.
            addTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), "Tone Maker", "Tones", "2020");
        }
        addTags(DataSource.toDataSource(base + "remote.mp3"), "Server", "Remote", "2021");
        // The live stream first: the host's showDialog prepares a dialog only when it creates it, and
        // only the bundled and remote paths remove dialog 2 before showing it again.
        assertEquals("Live Stream//live.mp3|The stream is online/Listeners: 0 of 0/Peak listeners: 0/"
                + "Maximum listeners: 100/Bitrate: 128 kbps|The server's live stream|", trackInfo(3));
        // The bundled and remote tracks show their tags, and the status field is hidden.
        assertEquals("Low Tone|Tone Maker|Tones|2020|A two-second 440 Hz tone|", trackInfo(0));
        assertEquals("Remote Tone|Server|Remote|2021|A tone played from the server|", trackInfo(2));
    }

    @Test
    public void progressDialogWithNoPendingTrackToasts() {
        // Android shows dialog 3 again when the screen comes back after turning while a lookup ended
        // (the finished request is not saved); the host restores no dialogs, so the test shows it.
        screen.showDialog(3);
        host.pump();
        // With no lookup pending, dialog 3 shows only a toast.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneThroughBothPromptsAndNotALiveStream() {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Without the write-settings app op, group 1 must send the user to the system's
        // write-settings screen before going further.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        choose(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the op now allowed leads the screen on to ask for storage
        // permission.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Lets SetRingtoneService copy the tone and set it as the default.
        host.pump();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = host.app.getContentResolver().query(ringtone, new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            // The default ringtone must point at a MediaStore row titled after the track.
            assertTrue(row.moveToFirst());
            assertEquals("Low Tone", row.getString(0));
        }

        choose(3, 1);
        // Row 3, the live stream, is turned down with a toast.
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    private String remoteUrl() {
        return ((TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).url;
    }

    @Test
    public void savedPlaylistLoadsAndRefreshRebuildsIt() throws IOException {
        assertEquals(base + "remote.mp3", remoteUrl());
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.pump();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        // Refresh rebuilds the list from the resource arrays, so the URL is back at
        // localhost:8000, and the file on disk is rewritten with it.
        assertEquals("http://localhost:8000/remote.mp3", remoteUrl());
        assertTrue(new String(Files.readAllBytes(screen.getFileStreamPath("Audio537969_playlist.json").toPath()))
                .contains("localhost:8000"));
    }

    @Test
    public void pauseItemPausesTheTrackItBelongsTo() {
        // A duration of 5000 ms and a 10 ms preparation delay, so playback can begin within the
        // 100 ms idle below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "remote.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 10));
        AudioService player = (AudioService) host.service(AudioService.class.getName());
        // Pause, group 16, is not offered before anything plays.
        assertFalse(menu(2).contains(16));
        // Group 14 starts row 2 playing.
        choose(2, 14);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(player.isPlaying());
        // Pause is offered only on the row that is playing, not on row 1.
        assertFalse(menu(1).contains(16));
        choose(2, 16);
        assertTrue(player.isPaused());
    }

    @Test
    public void downloadAndPlayFromTheMenuThenDeleteIt() throws Exception {
        // A provider for every source, since a downloaded track plays from a file path rather than
        // from its URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class.getName());
        AudioService player = (AudioService) host.service(AudioService.class.getName());
        String url = base + "remote.mp3";
        // Group 11 downloads row 2 and then plays it.
        choose(2, 11);
        host.await(() -> cache.hasFile(url));
        File file = new File(cache.getFilePath(url));
        assertEquals(40000, file.length());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // Playing but not streaming means the cached file is the source.
        assertTrue(player.isPlaying() && !player.isStreamingNow());
        // Group 19 deletes the download.
        choose(2, 19);
        host.await(() -> !file.exists());
        assertFalse(cache.hasFile(url));
        // Once the file is gone, both download entries, 11 and 12, are offered again.
        assertTrue(menu(2).containsAll(List.of(11, 12)));
    }

    @Test
    public void downloadRemovedWhileAwayIsOfferedAgainOnTheNextStart() throws Exception {
        AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class.getName());
        String url = base + "remote.mp3";
        // Group 12 only downloads.
        choose(2, 12);
        host.await(() -> cache.hasFile(url));
        controller.pause().stop().destroy();
        // The file is deleted while no screen is open, without the cache being told.
        assertTrue(new File(cache.getFilePath(url)).delete());
        screen = host.launch(null).get();
        // On the next start the cache notices the missing file and forgets it.
        host.await(() -> !cache.hasFile(url));
        List<Integer> groups = menu(2);
        // Download is offered again and delete is not.
        assertTrue(groups.containsAll(List.of(11, 12)) && !groups.contains(19));
    }
}
