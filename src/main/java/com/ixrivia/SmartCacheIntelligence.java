/*
 * Scores one cache file from 0 to 100 for how worth reclaiming it is, summing a safety-level base,
 * an age score, a size tier and a path score capped at 30. Whether the file is reclaimable depends
 * only on the classification level and one config flag, not on the score. The provider comes from
 * a registered cache provider when one matches, otherwise from the path-derived namespace. The
 * returned Result keeps the separate parts and a text rationale.
 */
package com.ixrivia;

import com.ixrivia.api.CacheCleanerAPI;
import com.ixrivia.classification.CacheClassifier;
import com.ixrivia.classification.SafetyLevel;

import java.nio.file.Path;
import java.util.Locale;

public final class SmartCacheIntelligence {
    public record Result(
            int score,
            int ageScore,
            int sizeScore,
            int pathScore,
            boolean reclaimable,
            String provider,
            String namespace,
            String rationale
    ) {}

    private SmartCacheIntelligence() {
    }

    public static Result evaluate(
            Path root,
            Path path,
            long size,
            long modified,
            CacheClassifier.Result classification
    ) {
        // Whole days since modification; a future timestamp gives 0. Example: 10 days at weight 3
        // gives 30, while 10 days at weight 5 is capped at 40.
        long ageDays = Math.max(0L, (System.currentTimeMillis() - modified) / (24L * 60L * 60L * 1000L));
        int ageScore = clamp((int) Math.min(40L, ageDays * CacheConfig.SMART_SCORE_AGE_WEIGHT.get()));
        int sizeScore;
        // Binary-unit tiers, so a 100 MiB file (at least 32 MiB, under 128 MiB) scores 10.
        if (size >= 1024L * 1024L * 1024L) sizeScore = 20;
        else if (size >= 512L * 1024L * 1024L) sizeScore = 18;
        else if (size >= 128L * 1024L * 1024L) sizeScore = 15;
        else if (size >= 32L * 1024L * 1024L) sizeScore = 10;
        else if (size >= 4L * 1024L * 1024L) sizeScore = 6;
        else sizeScore = 2;

        // Both paths are made absolute and normalized before relativizing, and backslashes become
        // slashes so the "/"-based checks below match on every platform.
        String relative = root.toAbsolutePath().normalize()
                .relativize(path.toAbsolutePath().normalize())
                .toString()
                .replace('\\', '/');
        String lower = relative.toLowerCase(Locale.ROOT);
        String provider = CacheCleanerAPI.providerFor(root, path)
                .map(CacheCleanerAPI.CacheProvider::modId)
                .orElse(inferNamespace(lower));
        // The namespace is always inferred from the path, even when a provider supplied the
        // provider field.
        String namespace = inferNamespace(lower);

        // The "/cache/" form needs a separator on both sides, so a top-level folder is matched by
        // startsWith instead. Example: "cache/x" under a registered provider scores 10+10+20=40,
        // but only 30 counts toward the score.
        int pathScore = 10;
        if (lower.contains("/cache/") || lower.startsWith("cache/")) pathScore += 10;
        if (lower.contains("/temp/") || lower.startsWith("temp/")) pathScore += 8;
        if (lower.contains("/tmp/") || lower.startsWith("tmp/")) pathScore += 6;
        if (CacheCleanerAPI.providerFor(root, path).isPresent()) pathScore += 20;

        int base = switch (classification.level()) {
            case SAFE -> 35;
            case PROBABLY_SAFE -> 28;
            case REVIEW -> 15;
            case PROTECTED, UNKNOWN -> 0;
        };
        // Example: SAFE 35 + age 40 + size 15 + path 30 = 120, clamped to 100.
        int score = clamp(base + ageScore + sizeScore + Math.min(pathScore, 30));
        boolean reclaimable = classification.level() == SafetyLevel.SAFE
                || classification.level() == SafetyLevel.PROBABLY_SAFE
                || (classification.level() == SafetyLevel.REVIEW && CacheConfig.ALLOW_REVIEW_AUTO_CLEAN.get());
        String rationale = classification.reason() + "; age=" + ageDays + "d; size=" + CacheCleanerUtil.formatBytes(size);
        // Omits the provider when it is the default "unknown/core" fallback.
        if (provider != null && !provider.equals("unknown/core")) rationale += "; provider=" + provider;
        return new Result(score, ageScore, sizeScore, pathScore, reclaimable, provider, namespace, rationale);
    }

    /**
     * Rules apply in order: "data/<ns>/..." gives ns, "dimensions/<ns>/..." needs at least three
     * segments, a dotted first segment is returned whole, and top-level cache, tmp or temp gives
     * "cache/unknown". Example: "data/minecraft/raids.dat" gives "minecraft".
     */
    private static String inferNamespace(String relative) {
        String[] parts = relative.split("/");
        if (parts.length >= 2 && parts[0].equals("data")) return parts[1];
        if (parts.length >= 3 && parts[0].equals("dimensions")) return parts[1];
        if (parts.length >= 1 && parts[0].contains(".")) return parts[0];
        if (parts.length >= 1 && (parts[0].equals("cache") || parts[0].equals("tmp") || parts[0].equals("temp"))) {
            return "cache/unknown";
        }
        return "unknown/core";
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }
}
