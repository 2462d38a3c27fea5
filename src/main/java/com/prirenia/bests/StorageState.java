/*
 * Both checks read the external storage state from Environment; isAllowed returns whatever
 * isAvailable does.
 */
package com.prirenia.bests;

import android.os.Environment;

/**
 * Whether the shared storage that holds the cache's files can be used.
 */
public final class StorageState {
    private StorageState() {
    }

    // Mounted for reading and writing
    public static boolean isAvailable() {
        // Read-only, removed, unmounted or shared storage all give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Downloads may start: no setting restricts them beyond the storage being there
    public static boolean isAllowed() {
        return isAvailable();
    }
}
