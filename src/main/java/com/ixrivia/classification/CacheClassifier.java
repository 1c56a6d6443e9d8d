/*
 * Decides how safe a file under a world is to delete, returning a safety level, a 0–100 score and
 * a reason. Checks run in strict order: invalid or out-of-root paths first, then protected path
 * components, then registered cache providers via CacheCleanerAPI.providerFor, and finally
 * configured file extensions from CacheConfig. The first check that matches decides the result, so
 * protection outranks both provider and extension rules.
 */
package com.ixrivia.classification;

import com.ixrivia.CacheConfig;
import com.ixrivia.api.CacheCleanerAPI;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

public final class CacheClassifier {
    public record Result(SafetyLevel level, int score, String reason) {
    }

    /**
     * Matched against every path component, not just the top-level folder.
     */
    private static final List<String> HARD_PROTECTED = List.of(
            "region", "entities", "poi", "playerdata", "stats", "advancements", "datapacks",
            "data", "dimensions", "serverconfig", "cache_backup");

    private CacheClassifier() {
    }

    public static Result classify(Path worldRoot, Path path, boolean deep) {
        if (worldRoot == null || path == null) return new Result(SafetyLevel.PROTECTED, 0, "invalid path");
        final Path root, normalized;
        try {
            root = worldRoot.toAbsolutePath().normalize();
            normalized = path.toAbsolutePath().normalize();
            // Anything that does not resolve inside the world root is treated as protected.
            if (!normalized.startsWith(root)) return new Result(SafetyLevel.PROTECTED, 0, "outside world root");
        } catch (Exception e) {
            return new Result(SafetyLevel.PROTECTED, 0, "path normalization failed");
        }
        Path rel = root.relativize(normalized);
        // Every component is checked, so cache/data/x.tmp is protected by its data directory, and
        // a .mca file anywhere is protected by its suffix.
        for (Path component : rel) {
            String name = component.toString().toLowerCase(Locale.ROOT);
            if (HARD_PROTECTED.contains(name) || name.equals("level.dat") || name.equals("session.lock")
                    || name.endsWith(".mca"))
                return new Result(SafetyLevel.PROTECTED, 0, "critical world data");
            // Configured protected entries match single component names, case-insensitively.
            if (CacheConfig.PROTECTED_PATHS.get().stream().anyMatch(v -> v.equalsIgnoreCase(name)))
                return new Result(SafetyLevel.PROTECTED, 0, "configured protected path");
        }
        // providerFor yields at most the deepest matching provider; the loop either returns from
        // the switch or falls through to the extension checks when none matches.
        for (CacheCleanerAPI.CacheProvider provider : CacheCleanerAPI.providerFor(root, normalized).stream().toList())
            if (rel.startsWith(provider.relativePath())) {
                return switch (provider.safetyLevel()) {
                    case SAFE -> new Result(SafetyLevel.SAFE, 100, "registered cache provider: " + provider.modId());
                    case PROBABLY_SAFE -> new Result(SafetyLevel.PROBABLY_SAFE, 85, "registered cache provider: " + provider.modId());
                    case REVIEW -> new Result(SafetyLevel.REVIEW, 60, "registered cache provider requires review: " + provider.modId());
                    case PROTECTED -> new Result(SafetyLevel.PROTECTED, 0, "registered protected provider: " + provider.modId());
                    case UNKNOWN -> new Result(SafetyLevel.UNKNOWN, 0, "registered unknown provider: " + provider.modId());
                };
            }
        String filename = normalized.getFileName().toString().toLowerCase(Locale.ROOT);
        // With deep set, the deep-clean extension list is searched as well.
        String matched = findExtension(filename, deep);
        if (matched == null) return new Result(SafetyLevel.UNKNOWN, 0, "extension not configured");
        // A risky extension is protected outright while risky extensions are disallowed; otherwise
        // it reaches the REVIEW 45 case below unless an earlier branch claims it.
        if (CacheConfig.isRiskyExtension(matched) && !CacheConfig.ALLOW_RISKY_FILE_EXTENSIONS.get())
            return new Result(SafetyLevel.PROTECTED, 0, "risky legacy extension disabled");
        // Scores mirror the provider levels: 100 for SAFE, 85 for PROBABLY_SAFE, and lower for
        // review.
        if (matched.equals(".cache")) return new Result(SafetyLevel.SAFE, 100, "configured cache extension");
        if (matched.equals(".tmp") || matched.equals(".neoforge-tmp")) return new Result(SafetyLevel.PROBABLY_SAFE, 85, "temporary artifact");
        if (matched.equals(".mcc")) return new Result(SafetyLevel.REVIEW, 65, "deep cleanup extension");
        if (CacheConfig.isRiskyExtension(matched)) return new Result(SafetyLevel.REVIEW, 45, "risky extension explicitly enabled");
        // Configured extensions with no specific rule are still UNKNOWN but score 20 rather than
        // 0.
        return new Result(SafetyLevel.UNKNOWN, 20, "unrecognized candidate");
    }

    /**
     * Returns the first configured extension the lowercase name ends with, searching the regular
     * list before the deep list, so list order decides overlaps; returns null if none match.
     */
    private static String findExtension(String filename, boolean deep) {
        for (String extension : CacheConfig.EXTENSIONS_TO_CLEAN.get()) {
            String ext = extension.toLowerCase(Locale.ROOT);
            if (filename.endsWith(ext)) return ext;
        }
        if (deep) {
            for (String extension : CacheConfig.DEEP_CLEAN_EXTENSIONS.get()) {
                String ext = extension.toLowerCase(Locale.ROOT);
                if (filename.endsWith(ext)) return ext;
            }
        }
        return null;
    }
}
