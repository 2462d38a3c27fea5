package com.prirenia.bests;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this build: events are only written
 * to the log.
 */
public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + "/" + action + "/" + label);
    }
}
