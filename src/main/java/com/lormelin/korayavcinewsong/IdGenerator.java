/*
 * Returns increasing ints from one counter for the whole process, seeded from the clock;
 * synchronized, so concurrent callers never get the same value.
 */
package com.lormelin.korayavcinewsong;

/**
 * Hands out request codes for pending intents and notifications.
 */
public final class IdGenerator {

    /**
     * The mask keeps the seed below 2^28, leaving a wide margin before ++ overflows int.
     */
    private static int lastId = (int) (System.currentTimeMillis() & 0x0FFFFFFF);

    private IdGenerator() {
    }

    /** A fresh code on every call. */
    public static synchronized int next() {
        return ++lastId;
    }
}
