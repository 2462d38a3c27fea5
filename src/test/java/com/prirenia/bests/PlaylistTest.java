/*
 * Unit tests of Playlist built from three sample tracks: a bundled name, a plain http URL and an
 * https live URL, with one empty track type. They cover how the expanders turn the four parallel
 * arrays into AudioItems, JSON save and load through Playlist.Loader, the index arithmetic of
 * advance and previous under the repeat and shuffle modes, matching, and AudioItem parcelling.
 * Every test builds its own list, so fields changed in one test never leak into another.
 */
package com.prirenia.bests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaylistTest {
    private static final String[] FILES = {"a.mp3", "http://localhost/b.mp3", "https://localhost/live"};
    private static final String[] TITLES = {"A", "B", "Live"};
    private static final String[] DESCS = {"da", "db", "dl"};
    /**
     * The empty type on the second track lets an Expander's trackType decide that item's player
     * type.
     */
    private static final String[] TYPES = {"stream", "", "live_stream"};

    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist build() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.playlistId = "list";
        builder.setTracks(FILES, TITLES, DESCS, TYPES);
        return builder.build();
    }

    @Test
    public void buildsBundledRemoteAndLiveItems() {
        Playlist p = build();
        assertEquals(3, p.size());
        // A new list has no current item, which is -1, not 0.
        assertEquals(-1, p.currentIndex());
        assertTrue(p.itemAt(0).isAsset());
        assertEquals("A", p.itemAt(0).title);
        assertFalse(p.itemAt(1).isAsset());
        assertEquals("db", p.itemAt(1).description);
        assertFalse(p.itemAt(1).playerType.isLiveStream());
        assertTrue(p.itemAt(2).playerType.isLiveStream());
        // An index past the end gives null rather than throwing.
        assertNull(p.itemAt(3));
        // With no tracks set the builder still gives an empty list, not null.
        assertEquals(0, new Playlist.PlaylistExpander(context).build().size());
    }

    @Test
    public void expanderUsesBaseUrlAndTrackTypeAndCanBeCancelled() {
        Playlist.Expander ex = new Playlist.Expander("list", Playlist.Source.AUTOMATIC);
        ex.baseUrl = "http://localhost/music/";
        ex.trackType = "LIVE_STREAM";
        Playlist p = ex.addTracks(FILES, TITLES, DESCS, TYPES).build();
        assertEquals("http://localhost/music/a.mp3", p.uriAt(0));
        // The item's own "stream" type wins over the Expander's LIVE_STREAM, which only fills the
        // empty type of the second item.
        assertEquals(PlayerType.STREAM, p.itemAt(0).playerType);
        assertTrue(p.itemAt(1).playerType.isLiveStream());
        // matches compares id and source, so the PlaylistExpander-built list must carry the same
        // id "list" and the same source.
        assertTrue(p.matches(build()));

        ex = new Playlist.Expander("list", Playlist.Source.AUTOMATIC);
        // Cancelling before any tracks are added makes build give null instead of a list.
        ex.cancel();
        assertNull(ex.addTracks(FILES, TITLES, DESCS, TYPES).build());
    }

    @Test
    public void saveThenLoadGivesTheSameList() throws Exception {
        Playlist p = build();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Shuffling before the save lets the test check that shuffleOrder is written and read back
        // unchanged.
        p.shuffle();
        p.setCurrentIndex(2);
        p.itemAt(1).artist = "Artist";
        long before = System.currentTimeMillis();
        new Playlist.Loader(p).save(context, "p.json");

        Playlist.Loader loader = new Playlist.Loader();
        loader.load(context, "p.json");
        assertEquals(Playlist.Loader.State.FINISHED, loader.state);
        // The loader's timestamp is taken no earlier than the save, which is what the manager's
        // age checks rely on.
        assertTrue(loader.timestamp >= before);
        Playlist q = new Playlist(loader, context);
        assertEquals(p.items, q.items);
        assertEquals(2, q.currentIndex());
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertTrue(Equality.equal(p.types, q.types));
        assertTrue(q.matches(p));
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileThrows() throws Exception {
        // A missing file throws instead of setting FAILED, unlike the unreadable file below.
        new Playlist.Loader().load(context, "missing.json");
    }

    @Test
    public void loadingAnUnreadableFileFails() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad.json"))) {
            out.write("{not json".getBytes("UTF-8"));
        }
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(context, "bad.json");
        // Malformed JSON does not throw; the loader records FAILED in its state.
        assertEquals(Playlist.Loader.State.FAILED, loader.state);
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist p = build();
        // From no current item, a manual step goes to the first track.
        assertEquals(0, p.advance(Playlist.AdvanceMode.MANUAL));
        p.setCurrentIndex(2);
        // At the last track with the default repeat mode, an automatic step gives -1 and leaves
        // the index at 2, while a manual step wraps to 0 and previous wraps back from 0 to 2.
        assertEquals(-1, p.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.currentIndex());
        assertEquals(0, p.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, p.previous());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats 2, and ALL_TRACKS wraps 2 to 0 and then moves on to 1.
        assertEquals(2, p.advance(Playlist.AdvanceMode.AUTOMATIC));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, p.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, p.advance(Playlist.AdvanceMode.AUTOMATIC));
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist p = build();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        // Index 0 sits at position 1 of the order [2, 0, 1], so the next automatic step gives 1,
        // the end of the order then gives -1, a manual step wraps to 2 and previous from 2 wraps
        // to 1.
        p.setCurrentIndex(0);
        assertEquals(1, p.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(-1, p.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, p.previous());

        p.shuffle();
        // Whatever the random order, shuffle must give each index exactly once.
        assertEquals(Arrays.asList(0, 1, 2), p.shuffleOrder.stream().sorted().collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void matchesByIdAndSource() {
        Playlist p = build();
        Playlist other = build();
        assertTrue(p.matches(other));
        other.id = "other";
        assertFalse(p.matches(other));
        assertFalse(p.matches(null));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = build().itemAt(2);
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding is needed before reading, or createFromParcel would start at the end of the
        // written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(item, copy);
        assertTrue(copy.playerType.isLiveStream());
    }
}
