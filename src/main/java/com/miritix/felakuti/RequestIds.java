/*
 * Hands out PendingIntent request codes from one process-wide atomic counter.
 */
package com.miritix.felakuti;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Two PendingIntents whose intents differ only in extras are the
 * same one unless their request codes differ, so each gets its own code.
 */
public final class RequestIds {

    // Seeded from the clock so codes from a new process do not repeat those of an earlier one,
    // whose PendingIntents the system may still hold.
    private static final AtomicInteger lastId =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000L) % 1000000000L));

    private RequestIds() {
    }

    /** Returns a code larger than every code returned before in this process. */
    public static int next() {
        // incrementAndGet is atomic, so threads calling at once each get a distinct code; for
        // example, a seed of 123456789 makes the first call return 123456790.
        return lastId.incrementAndGet();
    }
}
