package com.belrobex.TFLOW;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents. */
public final class IdGenerator {
    // Seeded from the clock, so codes do not repeat after a process restart (PendingIntents with
    // flags 0 are reused by request code).
    private static final AtomicInteger NEXT = new AtomicInteger((int) System.currentTimeMillis() & 0x7fffffff);

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement() & 0x7fffffff;
    }
}
