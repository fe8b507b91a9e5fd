/*
 * Hands out codes from a process-wide atomic counter, so the first is 1 and concurrent callers
 * never receive the same one.
 */
package com.norretia.roddyricch.thebox.popular.song;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes unique within the process, so PendingIntents made from them stay distinct. */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
