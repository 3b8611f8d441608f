package com.mivorio.dev535138.app780636;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call, so a new PendingIntent never replaces an
 * earlier one that differs only in extras. Seeded from the clock so a restarted process does not
 * reuse the codes of PendingIntents that are still held.
 */
public final class IdGenerator {
    /**
     * The millis are cut to int, so the seed may be negative; increments wrap past
     * Integer.MAX_VALUE without failing.
     */
    private static final AtomicInteger next = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    public static int nextId() {
        return next.getAndIncrement();
    }
}
