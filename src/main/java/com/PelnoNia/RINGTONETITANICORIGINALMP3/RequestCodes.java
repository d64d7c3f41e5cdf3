package com.PelnoNia.RINGTONETITANICORIGINALMP3;

/**
 * Hands out PendingIntent request codes, a new one on each call.
 */
public final class RequestCodes {
    private static int last;

    private RequestCodes() {
    }

    /**
     * Synchronized, so two threads never receive the same code. The first code is 1.
     */
    public static synchronized int next() {
        return ++last;
    }
}
