/*
 * Gives out distinct int codes from one atomic counter shared by all callers and threads.
 */
package com.prirenia.bests;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for PendingIntents, a fresh one each call. */
public final class RequestCodes {
    /**
     * The first call returns 1001.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
