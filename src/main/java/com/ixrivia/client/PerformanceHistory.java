/*
 * Keeps a rolling window of the latest 120 timestamped MSPT/TPS/CPU samples in a shared deque
 * guarded by the class lock; a negative value means unavailable. The averages skip negative
 * values. The correlation pairs each sample's MSPT with the nearest cache-history size and returns
 * a Pearson coefficient.
 */
package com.ixrivia.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class PerformanceHistory {
    public record Sample(long timestamp, double mspt, double tps, double cpu) {}
    private static final Deque<Sample> SAMPLES = new ArrayDeque<>();
    private static final int MAX = 120;
    private PerformanceHistory() {}

    public static synchronized void record(double mspt, double tps, double cpu) {
        // A sample is dropped only when all three metrics are negative; partial samples are kept
        // and their negatives are skipped by the averages.
        if (mspt < 0 && tps < 0 && cpu < 0) return;
        long now = System.currentTimeMillis();
        SAMPLES.addLast(new Sample(now, mspt, tps, cpu));
        while (SAMPLES.size() > MAX) SAMPLES.removeFirst();
    }
    public static synchronized List<Sample> snapshot() { return List.copyOf(SAMPLES); }
    public static synchronized double avgMspt() { return average(0); }
    public static synchronized double avgTps() { return average(1); }
    public static synchronized double avgCpu() { return average(2); }
    public static synchronized double cacheGrowthCorrelation(List<SystemCacheManager.LocalHistorySample> cacheHistory) {
        // NaN means too little data: fewer than three cache or performance samples.
        if (cacheHistory == null || cacheHistory.size() < 3 || SAMPLES.size() < 3) return Double.NaN;
        List<Sample> ps = snapshot();
        List<Double> x = new ArrayList<>(), y = new ArrayList<>();
        for (Sample perf : ps) {
            SystemCacheManager.LocalHistorySample nearest = null;
            long best = Long.MAX_VALUE;
            for (SystemCacheManager.LocalHistorySample c : cacheHistory) {
                long d = Math.abs(c.timestamp() - perf.timestamp());
                if (d < best) { best = d; nearest = c; }
            }
            // A pair is used only when the nearest cache sample is within 90 minutes (5,400,000
            // ms) and MSPT is known.
            if (nearest != null && best <= 90L * 60L * 1000L && perf.mspt() >= 0.0) {
                // Integer division truncates to whole MiB before widening, so 1,600,000 bytes
                // becomes 1.0.
                x.add((double)(nearest.totalBytes() / (1024L * 1024L)));
                y.add(perf.mspt());
            }
        }
        if (x.size() < 3) return Double.NaN;
        return pearson(x, y);
    }
    private static double pearson(List<Double> x, List<Double> y) {
        double mx = x.stream().mapToDouble(Double::doubleValue).average().orElse(0), my = y.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double num = 0, dx = 0, dy = 0;
        for (int i = 0; i < x.size(); i++) { double a = x.get(i) - mx, b = y.get(i) - my; num += a * b; dx += a * a; dy += b * b; }
        // Zero variance in either series leaves the coefficient undefined, so NaN is returned
        // instead of dividing by zero.
        if (dx == 0 || dy == 0) return Double.NaN;
        return num / Math.sqrt(dx * dy);
    }
    /**
     * Selector 0 is MSPT, 1 is TPS and anything else is CPU; returns -1 when no non-negative value
     * exists.
     */
    private static double average(int which) {
        if (SAMPLES.isEmpty()) return -1.0;
        double total = 0.0;
        int count = 0;
        for (Sample s : SAMPLES) {
            double v = which == 0 ? s.mspt() : which == 1 ? s.tps() : s.cpu();
            if (v >= 0.0) { total += v; count++; }
        }
        return count == 0 ? -1.0 : total / count;
    }
}
