/*
 * Tracks session and idle seconds from two volatile timestamps set at class load or on reset;
 * touch refreshes only the activity stamp.
 */
package com.ixrivia.client;

public final class GamingSessionTracker {
    private static volatile long startedAt = System.currentTimeMillis();
    private static volatile long lastActivityAt = startedAt;
    private GamingSessionTracker() {}
    public static void touch() { lastActivityAt = System.currentTimeMillis(); }
    /**
     * Truncates to whole seconds and clamps to zero.
     */
    public static long sessionSeconds() { return Math.max(0L, (System.currentTimeMillis() - startedAt) / 1000L); }
    public static long idleSeconds() { return Math.max(0L, (System.currentTimeMillis() - lastActivityAt) / 1000L); }
    public static void reset() { startedAt = lastActivityAt = System.currentTimeMillis(); }
}
