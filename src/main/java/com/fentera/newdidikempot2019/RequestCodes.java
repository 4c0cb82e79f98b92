/*
 * Hands out request codes from one process-wide counter; the increment is atomic, so several
 * threads can call it at once.
 */
package com.fentera.newdidikempot2019;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that two PendingIntents built by the app never
 * share a code and one cannot replace the other.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(0);

    private RequestCodes() {
    }

    /**
     * The counter lives only in memory, so codes start again from 1 in each new process.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
