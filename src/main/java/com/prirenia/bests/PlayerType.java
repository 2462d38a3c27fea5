/*
 * Maps a stored or configured type name onto a constant with a case-insensitive scan of values().
 */
package com.prirenia.bests;

/**
 * How a track is played. The track-types array names a constant (case ignored); an empty or
 * unknown name is a STREAM.
 */
public enum PlayerType {
    STREAM,
    LIVE_STREAM;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    static PlayerType of(String name) {
        for (PlayerType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        // This is also the result for null, since equalsIgnoreCase(null) is false; "live_stream"
        // would instead give LIVE_STREAM.
        return STREAM;
    }
}
