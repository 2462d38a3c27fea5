/*
 * A single-method interface, so a small class such as InfoLoadCallback can receive a lookup's
 * result.
 */
package com.prirenia.bests;

/** Told on the main thread what AssetInfoTask or RemoteInfoTask read: null when it failed. */
interface InfoCallback {
    void onInfoLoaded(PlaylistInfo info);
}
