/*
 * Tests the TrackInfoTask subclasses: TrackLoadTask reading a live server's status, and
 * AssetInfoTask and RemoteInfoTask reading tags through the shadow metadata retriever. Every
 * callback appends to reports in the order it is called, so assertions pick results by index, such
 * as a warning first and then empty metadata. run blocks until the background work ends and then
 * idles the main looper so the result callbacks have fired.
 */
package com.prirenia.bests;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackInfoTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final List<Object> reports = new ArrayList<>();
    private final TrackInfoTask.LoadCallback loadCallback = new TrackInfoTask.LoadCallback() {
        public void onTrackLoaded(TrackMetadata metadata) { reports.add(metadata); }
        public void onWarning(String streamUrl, int warnCode) { reports.add(warnCode + " " + streamUrl); }
    };
    private final InfoCallback infoCallback = info -> reports.add(info);

    @SafeVarargs
    private final <P> void run(TrackInfoTask<P> task, P... params) throws Exception {
        // get waits at most 10 s for the background work and throws TimeoutException past that;
        // the idle afterwards delivers callbacks posted to the main thread.
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesCountsAndSong() throws Exception {
        Files.write(temp.newFile("live.mp3").toPath(), new byte[5000]);
        HttpServer server = StreamServer.start(0, temp.getRoot(), "live.mp3", 100, 128);
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // Each stream is opened and read once so the server has counted both listeners before the
        // task asks for its status.
        try (InputStream a = new URL(stream).openStream(); InputStream b = new URL(stream).openStream()) {
            a.read();
            b.read();
            run(new TrackLoadTask(loadCallback), stream);
        } finally {
            server.stop(0);
        }
        TrackMetadata m = (TrackMetadata) reports.get(0);
        // Traced: the two open streams make current, peak and total listeners 2; online is 1
        // because live.mp3 exists; max 100 and bitrate 128 are the start arguments; and the song
        // is the stream file's name.
        assertEquals("2 1 2 100 2 128 live.mp3", m.currentListeners + " " + m.online + " " + m.peakListeners + " "
                + m.maxListeners + " " + m.totalListeners + " " + m.bitrate + " " + m.getDescription());
    }

    @Test
    public void unreachableServerWarnsMinusOne() throws Exception {
        int port;
        // Binding port 0 and closing at once yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String stream = "http://127.0.0.1:" + port + "/stream";
        run(new TrackLoadTask(loadCallback), stream);
        assertWarnedThenEmpty("-1 " + stream);
    }

    @Test
    public void oddPageWarnsMinusThree() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets an HTML page whose body is not a comma-separated status line, which the
        // task reports as -3.
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>Not a status line</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            run(new TrackLoadTask(loadCallback), stream);
        } finally {
            server.stop(0);
        }
        assertWarnedThenEmpty("-3 " + stream);
    }

    @Test
    public void assetInfoReadsTags() throws Exception {
        File file = temp.newFile("bundled.mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The registered data source is built from the same descriptor, offset 0 and full length
        // the task is given; a different one would make the shadow return no tags.
        addTags(DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length()), "Artist/Album/2001");
        run(new AssetInfoTask(infoCallback), asset);
        assertTags("Artist/Album/2001");
    }

    @Test
    public void remoteInfoReadsTagsAndGivesNullOnFailure() throws Exception {
        // The host's retriever answers for registered URLs: nothing connects.
        String url = "http://tracks.invalid/";
        addTags(DataSource.toDataSource(url + "remote.mp3"), "Band/Record/1999");
        run(new RemoteInfoTask(infoCallback), url + "remote.mp3");
        assertTags("Band/Record/1999");

        // The shadow retriever throws for this URL, and RemoteInfoTask then reports null as the
        // second entry.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url + "bad.mp3"), new IllegalArgumentException());
        run(new RemoteInfoTask(infoCallback), url + "bad.mp3");
        assertNull(reports.get(1));
    }

    private static void addTags(DataSource source, String tags) {
        // The three parts are assigned in order to artist, album and year, so a value containing
        // "/" would shift the rest.
        String[] values = tags.split("/");
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
        }
    }

    private void assertTags(String tags) {
        PlaylistInfo info = (PlaylistInfo) reports.get(0);
        assertEquals(tags, info.artist + "/" + info.album + "/" + info.year);
    }

    private void assertWarnedThenEmpty(String warning) {
        assertEquals(warning, reports.get(0));
        // assertSame requires empty() to return the same instance each time, not merely an equal
        // one.
        assertSame(TrackMetadata.empty(), reports.get(1));
    }
}
