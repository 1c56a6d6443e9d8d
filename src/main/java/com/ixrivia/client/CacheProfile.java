/*
 * Named cleanup presets, each pairing a minimum age in milliseconds with a score threshold.
 */
package com.ixrivia.client;

public enum CacheProfile {
    /**
     * SAFE is 24 hours, BALANCED and CUSTOM 6 hours, AGGRESSIVE 1 hour.
     */
    SAFE(86_400_000L, 80), BALANCED(6 * 3_600_000L, 70), AGGRESSIVE(3_600_000L, 60), CUSTOM(6 * 3_600_000L, 75);
    private final long minAgeMs;
    private final int scoreThreshold;
    CacheProfile(long minAgeMs, int scoreThreshold) {
        this.minAgeMs = minAgeMs;
        this.scoreThreshold = scoreThreshold;
    }
    public long minAgeMs() { return minAgeMs; }
    public int scoreThreshold() { return scoreThreshold; }
    /**
     * Cycles in declaration order, so CUSTOM wraps back to SAFE.
     */
    public CacheProfile next() { return values()[(ordinal() + 1) % values().length]; }
}
