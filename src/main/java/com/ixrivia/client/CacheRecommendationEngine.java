/*
 * Turns a cache snapshot into an unmodifiable list of advice records sorted by priority. A null or
 * unsupported snapshot yields one fixed notice. Otherwise each GPU or MINECRAFT source with
 * reclaimable bytes adds an entry, and high seven-day growth adds another. If nothing was added,
 * the result is a single healthy notice.
 */
package com.ixrivia.client;

import java.util.ArrayList;
import java.util.List;

public final class CacheRecommendationEngine {
    public record Recommendation(String title, String reason, String action, int priority, long reclaimableBytes) {}

    private CacheRecommendationEngine() {}

    public static List<Recommendation> analyze(SystemCacheManager.Snapshot snapshot) {
        List<Recommendation> out = new ArrayList<>();
        if (snapshot == null || !snapshot.supported()) {
            return List.of(new Recommendation("Local analysis unavailable",
                    "This client environment does not expose supported cache locations.", "Run a regular Minecraft scan.", 0, 0L));
        }
        for (SystemCacheManager.Source s : snapshot.sources()) {
            // Sources with nothing to reclaim give no advice, and sources in other scopes match
            // neither branch below.
            if (s.reclaimableBytes() <= 0L) continue;
            if (s.scope() == SystemCacheManager.Scope.GPU) out.add(new Recommendation("GPU cache can be cleaned", s.name() + " contains regeneratable stale data.", "Review and clean GPU cache.", 3, s.reclaimableBytes()));
            else if (s.scope() == SystemCacheManager.Scope.MINECRAFT) out.add(new Recommendation("Minecraft cache can be cleaned", s.name() + " contains stale cache entries.", "Clean safe Minecraft cache.", 2, s.reclaimableBytes()));
        }
        long growth = snapshot.growth7dBytes();
        // The limit is 1 GiB (1,073,741,824 bytes), and growth of exactly that amount does not
        // trigger.
        if (growth > 1024L * 1024L * 1024L) out.add(new Recommendation("Cache growth is high", "Local cache grew by " + SystemCacheManager.human(growth) + " over the last seven days.", "Review cache history.", 4, growth));
        if (out.isEmpty()) out.add(new Recommendation("Everything looks healthy", "No stale cache source currently meets the cleanup policy.", "No cleanup is recommended right now.", 0, 0L));
        // Highest priority comes first: growth 4, GPU 3, Minecraft 2. List.sort is stable, so
        // equal priorities keep source order.
        out.sort((a, b) -> Integer.compare(b.priority(), a.priority()));
        return List.copyOf(out);
    }
}
