/*
 * Gives out unique request codes from one counter per process.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes so that no two PendingIntents of the app collapse into one.
 */
public final class PendingIdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private PendingIdGenerator() {
    }

    public static int next() {
        // The first code is 1, and codes are unique across threads; the count restarts with the
        // process.
        return lastId.incrementAndGet();
    }
}
