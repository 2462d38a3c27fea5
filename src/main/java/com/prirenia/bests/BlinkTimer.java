/*
 * Repeats an action on the main thread: task reposts itself after each run, so one post starts a
 * chain that lasts while running is true, and reset also drops the post still waiting.
 */
package com.prirenia.bests;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis on the main thread while running is true. The owner
 * starts it by posting task and setting running; reset() stops it.
 */
public class BlinkTimer {
    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long intervalMillis = 500;
    public final Runnable task;

    public BlinkTimer(final Runnable action) {
        task = new Runnable() {
            @Override
            public final void run() {
                if (running) {
                    action.run();
                    // intervalMillis is read at each repost, so a change applies from the next
                    // tick.
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    public void reset() {
        running = false;
        handler.removeCallbacks(task);
    }
}
