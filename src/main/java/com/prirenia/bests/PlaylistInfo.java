/*
 * Holds a snapshot of three tags taken once at construction; the fields are final strings, so the
 * retriever can be released afterwards.
 */
package com.prirenia.bests;

import android.media.MediaMetadataRetriever;

/** A track's artist, album and year, as its file's tags give them (null for a missing tag). */
final class PlaylistInfo {
    final String artist;
    final String album;
    final String year;

    /** Reads the tags from a retriever whose data source is set. */
    PlaylistInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year is kept as the tag's text, not parsed into a number.
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
