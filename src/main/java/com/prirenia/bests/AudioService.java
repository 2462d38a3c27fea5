package com.prirenia.bests;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Placeholder until the real AudioService is written: only the playback states Playlist needs. */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
