/*
 * Hands out increasing ints from one shared atomic counter, so concurrent callers get distinct
 * values; the first is 1001.
 */
package com.elravia.new_music_Lalgerino2019;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique ids for this process, such as pending intent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private IdGenerator() {}

    public static int next() {
        return last.incrementAndGet();
    }
}
