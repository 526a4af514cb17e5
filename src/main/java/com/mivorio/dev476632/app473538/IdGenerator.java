package com.mivorio.dev476632.app473538;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids unique within the process, for request codes and notification ids.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int next() {
        return lastId.incrementAndGet();
    }
}
