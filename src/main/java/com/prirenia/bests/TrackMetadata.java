/*
 * An immutable status record whose fields follow the order of the status line. Only TrackLoadTask
 * fills it. The shared EMPTY instance is its "nothing read" value.
 */
package com.prirenia.bests;

/**
 * A live stream server's status. empty() is one shared instance that callers compare by
 * identity to tell "no status" apart.
 */
final class TrackMetadata {
    /**
     * A real status of all zeros is a separate instance, so an identity check still tells it apart
     * from EMPTY.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * 1 when the server reports it is online, 0 otherwise.
     */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int totalListeners;
    final int bitrate;
    /**
     * Private, and read only through getDescription; it may be empty.
     */
    private final String description;

    TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
            int totalListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.totalListeners = totalListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song the server is playing now. */
    String getDescription() {
        return description;
    }
}
