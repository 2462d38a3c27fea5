/*
 * Runs SetRingtoneService synchronously on a single AudioItem, then checks the default ringtone
 * URI, the media row it points to and the local broadcasts the service sent.
 */
package com.prirenia.bests;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SetRingtoneServiceTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * Registers a fresh receiver on every call, then runs the service on the test thread and idles
     * the main looper so its broadcast is delivered before the caller asserts.
     */
    private void set(AudioItem item) {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "music")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void downloadedTrackBecomesDefaultRingtone() throws Exception {
        byte[] sound = "not really a sound".getBytes();
        Files.write(temp.newFile("tone.mp3").toPath(), sound);
        // Port 0 picks a free port; the download has finished by the time set returns, so stopping
        // the server in finally cannot cut the transfer short.
        HttpServer server = StreamServer.start(0, temp.getRoot(), "tone.mp3", 10, 128);
        try {
            set(new AudioItem("Tone", "", "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3",
                    PlayerType.STREAM));
        } finally {
            server.stop(0);
        }
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // The default URI must resolve to a media row whose file lies in a folder named after
        // DIRECTORY_RINGTONES, is flagged as a ringtone and holds exactly the served bytes.
        try (Cursor row = context.getContentResolver().query(ringtone,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
            assertEquals(1, row.getInt(1));
            assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
        }
        assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET), broadcasts);
    }

    @Test
    public void missingAssetGivesError() {
        set(new AudioItem("Gone", "", "missing.mp3", PlayerType.STREAM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals(List.of(SetRingtoneService.BROADCAST_ERROR), broadcasts);
    }
}
