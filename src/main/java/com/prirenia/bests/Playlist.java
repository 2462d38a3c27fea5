/*
 * Holds one playlist's tracks, its current position and its play modes, and moves through them in
 * an order that order() derives from shuffleMode. That order is either plain index order or the
 * stored shuffleOrder, which is regenerated when its size no longer matches. PlaylistExpander and
 * Expander build playlists from parallel track arrays through addItems. Loader saves a playlist as
 * JSON with write(). On load it checks the JSON by parsing it into a throwaway Playlist with
 * read(), and the public constructor then reads the same JSON into the new object.
 */
package com.prirenia.bests;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index (-1 for none), shuffle and repeat modes. Bundled tracks
 * are assets under folder ("" for the assets root).
 */
public class Playlist {
    public enum Source { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a user's next; AUTOMATIC is the move at a track's end, which follows the repeat mode. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public Source source = Source.AUTOMATIC;
    public String className;
    public String folder = "";
    public String title, baseUrl, description, trackType;
    public String[] titles, types;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * setCurrentIndex keeps this at -1 or a valid index; advance and previous set it only to
     * values taken from order().
     */
    private int index = -1;

    Playlist() {
    }

    /** Rebuilds the playlist that loader has loaded. */
    public Playlist(Loader loader, Context context) {
        // read's JSONException is rethrown as an unchecked IllegalStateException, so callers need
        // not declare it.
        try {
            read(loader.json);
        } catch (JSONException e) {
            throw new IllegalStateException("nothing loaded", e);
        }
    }

    /** True once the screen has saved its state: the "currentTrack" in Audio537969's own preferences. */
    public static boolean isSaved(Context context) {
        // Activity.getPreferences uses the file named after the activity's local class name.
        return context.getSharedPreferences("Audio537969", Context.MODE_PRIVATE).contains("currentTrack");
    }

    /** Playlist keeps no static state, so there is nothing to clear. */
    public static void reset() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    public AudioItem itemAt(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String uriAt(int i) {
        AudioItem item = itemAt(i);
        return item != null ? item.url : null;
    }

    public boolean canPlay(int i) {
        AudioItem item = itemAt(i);
        return item != null && item.isPlayable();
    }

    public int currentIndex() {
        return index;
    }

    /** An invalid index means no current track (-1). */
    public void setCurrentIndex(int i) {
        // With 3 items, 2 is kept but 3 or -5 becomes -1.
        index = isValidIndex(i) ? i : -1;
    }

    public AudioItem currentItem() {
        return itemAt(index);
    }

    /** The same list: the same id and source. */
    public boolean matches(Playlist other) {
        // Tracks, modes and index are not compared, and Equality.equal lets two null ids match.
        return other != null && Equality.equal(id, other.id) && source == other.source;
    }

    /** A new random order of all indexes, followed while shuffleMode is SHUFFLE. */
    public void shuffle() {
        shuffleOrder = sequence();
        // Collections.shuffle permutes the fresh list in place; [0,1,2] might become [2,0,1].
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves to the next track in play order and returns its index. MANUAL always moves on, from
     * the last to the first. AUTOMATIC stays on the track under ONE_TRACK, wraps under ALL_TRACKS
     * and under OFF returns -1 after the last track, leaving the index there. No current track
     * moves to the first; an empty list returns -1.
     */
    public int advance(AdvanceMode mode) {
        List<Integer> order = order();
        // indexOf gives -1 when there is no current track, which the steps below treat as starting
        // from the first position.
        int pos = order.indexOf(index);
        if (order.isEmpty()) {
            return -1;
        }
        // The repeat rules apply only to an AUTOMATIC move from a track that is in the order; from
        // no track, AUTOMATIC also starts at the first.
        if (mode == AdvanceMode.AUTOMATIC && pos >= 0) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return index;
            }
            if (repeatMode == RepeatMode.OFF && pos == order.size() - 1) {
                return -1;
            }
        }
        // Modulo wraps the last position to the first: with order [2,0,1] and index 1 (pos 2), (2
        // + 1) % 3 = 0 gives track 2; pos -1 gives position 0.
        index = order.get((pos + 1) % order.size());
        return index;
    }

    /** Moves to the previous track in play order, from the first (or none) to the last; -1 if empty. */
    public int previous() {
        List<Integer> order = order();
        int pos = order.indexOf(index);
        if (order.isEmpty()) {
            return -1;
        }
        // With order [2,0,1], index 2 (pos 0) or no track (pos -1) goes to position 2, which is
        // track 1; any other index moves one position back.
        index = order.get(pos <= 0 ? order.size() - 1 : pos - 1);
        return index;
    }

    private List<Integer> order() {
        // Sequential order is built anew on each call, so it always fits the current size.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return sequence();
        }
        // A missing or wrong-sized shuffle order, such as one left after items were added or one
        // restored with another length, is replaced by a fresh shuffle; an equal-sized one is kept
        // as it is, even when it was restored from JSON.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private List<Integer> sequence() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * One item per file, with the title, description and type at the same index. A name without a
     * scheme is joined to a non-empty baseUrl, else it stays a bundled asset name; an empty type
     * takes trackType. Returns false when expander was cancelled.
     */
    private boolean addItems(String[] files, String[] titles, String[] descs, String[] types, Expander expander) {
        // Items are appended to the existing list; titles and types are also kept on the playlist,
        // where write() saves them.
        this.titles = titles;
        this.types = types;
        for (int i = 0; files != null && i < files.length; i++) {
            // Checked before each file; items added before a cancel stay in the list, but
            // Expander.build drops the whole playlist when this returns false.
            if (expander != null && expander.isCancelled()) {
                return false;
            }
            String url = at(files, i), type = at(types, i);
            // File "a.mp3" becomes baseUrl + "a.mp3", while any name containing "://" is kept
            // whole; a null or empty baseUrl leaves every name unchanged.
            if (baseUrl != null && baseUrl.length() > 0 && !url.contains("://")) {
                url = baseUrl + url;
            }
            // An empty type with a null trackType reaches PlayerType.of(null), which gives STREAM.
            items.add(new AudioItem(at(titles, i), at(descs, i), url,
                    PlayerType.of(type.length() > 0 ? type : trackType)));
        }
        return true;
    }

    private static String at(String[] a, int i) {
        // Absent arrays, short arrays and null entries all read as "", so the four arrays need not
        // be the same length: with 3 files and 2 titles the third title is empty.
        return a != null && i < a.length && a[i] != null ? a[i] : "";
    }

    /**
     * org.json's put removes a key whose value is null, so null fields are simply left out, and
     * read() turns them back into null through optString's null default.
     */
    private JSONObject write() throws JSONException {
        JSONArray list = new JSONArray();
        for (AudioItem item : items) {
            list.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("url", item.url).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("playerType", item.playerType.name()));
        }
        // read() requires only id, source, items, shuffleOrder, the two modes and currentIndex;
        // every other key is optional.
        return new JSONObject().put("id", id).put("source", source.name()).put("className", className)
                .put("folder", folder).put("title", title).put("baseUrl", baseUrl)
                .put("description", description).put("trackType", trackType)
                .put("titles", titles == null ? null : new JSONArray(Arrays.asList(titles)))
                .put("types", types == null ? null : new JSONArray(Arrays.asList(types)))
                .put("items", list).put("shuffleOrder", new JSONArray(shuffleOrder))
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", index);
    }

    /**
     * Appends to items and shuffleOrder, so it needs a fresh Playlist, as both callers supply.
     * Missing required keys throw JSONException, and unknown enum names throw
     * IllegalArgumentException from valueOf; Loader.load catches both.
     */
    private void read(JSONObject o) throws JSONException {
        id = o.getString("id");
        source = Source.valueOf(o.getString("source"));
        className = o.optString("className", null);
        folder = o.optString("folder", "");
        title = o.optString("title", null);
        baseUrl = o.optString("baseUrl", null);
        description = o.optString("description", null);
        trackType = o.optString("trackType", null);
        titles = strings(o.optJSONArray("titles"));
        types = strings(o.optJSONArray("types"));
        JSONArray list = o.getJSONArray("items");
        for (int i = 0; i < list.length(); i++) {
            JSONObject j = list.getJSONObject(i);
            AudioItem item = new AudioItem(j.optString("title", null), j.optString("description", null),
                    j.optString("url", null), PlayerType.valueOf(j.getString("playerType")));
            item.artist = j.optString("artist", null);
            item.album = j.optString("album", null);
            item.year = j.optString("year", null);
            items.add(item);
        }
        JSONArray order = o.getJSONArray("shuffleOrder");
        for (int i = 0; i < order.length(); i++) {
            shuffleOrder.add(order.getInt(i));
        }
        shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
        repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
        // Set last, after the items are in, so the range check sees the loaded size; a stored
        // index out of range becomes -1.
        setCurrentIndex(o.getInt("currentIndex"));
    }

    private static String[] strings(JSONArray a) throws JSONException {
        // A missing array stays null rather than empty, matching what write() left out.
        if (a == null) {
            return null;
        }
        String[] s = new String[a.length()];
        for (int i = 0; i < s.length; i++) {
            s[i] = a.getString(i);
        }
        return s;
    }

    /** Builds the screen's playlist: from the four track arrays after setTracks, else the bare listing. */
    public static class PlaylistExpander {
        public enum Kind { RESOURCE_ARRAYS }

        public String playlistId;
        public Source source = Source.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public Kind kind = Kind.RESOURCE_ARRAYS;
        private String[] files, titles, descriptions, types;

        /** The arrays are handed in by setTracks; the context is not needed. */
        public PlaylistExpander(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * baseUrl and trackType stay null here, so file names are used unchanged and empty types
         * become STREAM; with no files the playlist is empty and titles and types stay null.
         */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = playlistId;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.className = className;
            if (files != null) {
                // A null expander means this build cannot be cancelled.
                p.addItems(files, titles, descriptions, types, null);
            }
            return p;
        }
    }

    /** Expands a listing into its tracks inside the playlist manager; cancel() may come from another thread. */
    public static class Expander {
        public enum State { PENDING, RUNNING, CANCELLED, FINISHED }

        public volatile State state = State.PENDING;
        public String title, baseUrl, description, trackType;
        private final String id;
        private final Source source;
        private String[] files, titles, descriptions, types;

        public Expander(String id, Source source) {
            this.id = id;
            this.source = source;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The expanded playlist, or null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            Playlist p = new Playlist();
            p.id = id;
            p.source = source;
            p.title = title;
            p.baseUrl = baseUrl;
            p.description = description;
            p.trackType = trackType;
            // False means a cancel came between files; the partly filled playlist is dropped and
            // state stays CANCELLED.
            if (!p.addItems(files, titles, descriptions, types, this)) {
                return null;
            }
            state = State.FINISHED;
            return p;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder with the time of saving (timestamp), and
     * loads it back for Playlist(Loader, Context). The manager cancels by setting state.
     */
    public static class Loader {
        public enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        public volatile State state = State.PENDING;
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set once the loaded JSON has passed read(); the public Playlist constructor reads it
         * again.
         */
        private JSONObject json;

        public Loader() {
            this(null);
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file; an unreadable one sets FAILED. */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            // The file's length sizes the buffer and readFully reads exactly that many bytes; for
            // a missing file the length is 0 and opening the stream throws FileNotFoundException.
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            }
            try {
                JSONObject o = new JSONObject(new String(data, "UTF-8"));
                // Parsing into a throwaway Playlist checks the whole structure before anything is
                // kept.
                new Playlist().read(o);
                json = o;
                // A missing or non-numeric timestamp also ends in FAILED.
                timestamp = o.getLong("timestamp");
                finish();
            } catch (JSONException | IllegalArgumentException e) {
                // This covers bad JSON text, missing required keys and unknown enum names from
                // valueOf.
                state = State.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            String text;
            try {
                // The time is taken before writing, so the saved "timestamp" and the field hold
                // the same value.
                timestamp = System.currentTimeMillis();
                text = playlist.write().put("timestamp", timestamp).toString();
            } catch (JSONException e) {
                // A JSON failure is rethrown as IOException after state is marked FAILED, so
                // callers handle one exception type.
                state = State.FAILED;
                throw new IOException(e);
            }
            try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                // Encoded as UTF-8, matching how load decodes it.
                out.write(text.getBytes("UTF-8"));
            }
            finish();
        }

        // A cancel that came in meanwhile stays.
        private void finish() {
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }
    }
}
