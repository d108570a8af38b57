/*
 * An atomic counter shared by all threads; the first id is 1, and after Integer.MAX_VALUE it wraps
 * round to negative numbers.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that differ on each call, such as PendingIntent request codes. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
