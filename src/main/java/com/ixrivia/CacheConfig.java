/*
 * Declares the server maintenance settings as a NeoForge ModConfigSpec and derives profile-capped
 * limits from them. Every static value is registered on the shared BUILDER in declaration order,
 * and SPEC is built only after all of them, so each key defined above it belongs to the spec. The
 * effective* helpers read live values through get() and pass them through normalizedProfile, which
 * turns the free-form profile string into one of four names. isRiskyExtension is a separate, fixed
 * classification of file extensions that does not depend on any config value.
 */
package com.ixrivia;

import java.util.List;
import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds only static members and a private constructor, so it is used purely as a namespace for
 * config values and helpers.
 */
public final class CacheConfig {
    /**
     * Static initializers run top to bottom, so every define call below appends to this builder
     * before SPEC calls build(); a value declared after SPEC would not be part of the built spec.
     */
    public static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * The spec accepts only 1 to 3650 days, so a zero-day age can never be configured.
     */
    public static final ModConfigSpec.IntValue MAX_CACHE_AGE_DAYS = BUILDER
            .comment("Minimum age in days before a candidate can be removed.",
                    "Files modified within the last 24 hours are always protected.")
            .defineInRange("maxCacheAgeDays", 7, 1, 3650);

    public static final ModConfigSpec.BooleanValue ENABLE_AUTO_CLEAN = BUILDER
            .comment("Enable automatic maintenance. Manual /clearcache commands always remain available.")
            .define("enableAutoClean", true);

    /**
     * The validator only checks that each element is a String, so any text, including an empty
     * string, is accepted as a protected path component.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> PROTECTED_PATHS = BUILDER
            .comment("Path components that are never deleted.")
            .defineList("protectedPaths", List.of(
                    "playerdata", "stats", "advancements", "datapacks", "region", "entities", "poi", "data", "dimensions", "serverconfig"
            ), value -> value instanceof String);

    /**
     * Defaults carry a leading dot; isRiskyExtension adds one when missing, so "dat" and ".dat"
     * are classified the same way.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> EXTENSIONS_TO_CLEAN = BUILDER
            .comment("Candidate extensions. Risky legacy extensions (.dat and .log) are ignored unless allowRiskyFileExtensions=true.")
            .defineList("extensionsToClean", List.of(".cache", ".tmp"), value -> value instanceof String);

    /**
     * Which extensions count as risky is not configurable here; it is fixed in isRiskyExtension as
     * .dat, .log, .mca and .nbt.
     */
    public static final ModConfigSpec.BooleanValue ALLOW_RISKY_FILE_EXTENSIONS = BUILDER
            .comment("DANGER: allow .dat/.log (or other user-configured risky extensions) to participate in automatic cleanup.",
                    "Recommended: false.")
            .define("allowRiskyFileExtensions", false);

    public static final ModConfigSpec.BooleanValue ENABLE_BACKUP = BUILDER
            .comment("Back up large files before deletion. If a backup run fails, deletion is aborted for that run.")
            .define("enableBackup", true);

    public static final ModConfigSpec.BooleanValue DELETE_EMPTY_FOLDERS = BUILDER
            .comment("Remove directories that became empty, except protected directories.")
            .define("deleteEmptyFolders", false);

    public static final ModConfigSpec.BooleanValue COMPRESS_BACKUP = BUILDER
            .comment("Legacy compatibility option. Cache Cleaner 1.2.1 always uses ZIP backups for transactional restore safety.")
            .define("compressBackup", true);

    public static final ModConfigSpec.IntValue MAX_LOG_SIZE_MB = BUILDER
            .comment("Maximum cachecleaner log size before rotation.")
            .defineInRange("maxLogSizeMB", 10, 1, 1_000);

    public static final ModConfigSpec.IntValue SCHEDULE_INTERVAL_MINUTES = BUILDER
            .comment("Automatic maintenance interval in minutes.")
            .defineInRange("scheduleIntervalMinutes", 60, 1, 1_440);

    public static final ModConfigSpec.ConfigValue<List<? extends String>> DEEP_CLEAN_EXTENSIONS = BUILDER
            .comment("Additional candidates used only by /clearcache deep. Never automatically enabled.")
            .defineList("deepCleanExtensions", List.of(".mcc", ".neoforge-tmp"), value -> value instanceof String);

    public static final ModConfigSpec.BooleanValue ONLY_CLEAN_WHEN_NO_PLAYERS = BUILDER
            .comment("Automatic maintenance only runs when no players are online.")
            .define("onlyCleanWhenNoPlayers", true);

    /**
     * With the default 0, a single online player already exceeds the threshold.
     */
    public static final ModConfigSpec.IntValue MIN_PLAYERS_FOR_CLEANUP = BUILDER
            .comment("If the online player count is above this number, automatic maintenance is postponed.")
            .defineInRange("minimumPlayersForCleanup", 0, 0, 100);

    public static final ModConfigSpec.BooleanValue ADAPTIVE_MODE = BUILDER
            .comment("Use Spark metrics when available to postpone maintenance during server load.")
            .define("adaptiveMode", true);

    public static final ModConfigSpec.DoubleValue MAX_ADAPTIVE_MSPT = BUILDER
            .comment("Automatic maintenance is postponed when Spark MSPT is above this value.")
            .defineInRange("maxAdaptiveMspt", 35.0, 1.0, 1_000.0);

    public static final ModConfigSpec.DoubleValue MIN_ADAPTIVE_TPS = BUILDER
            .comment("Automatic maintenance is postponed when Spark TPS is below this value.")
            .defineInRange("minAdaptiveTps", 19.0, 0.0, 20.0);

    /**
     * The spec does not require this to exceed maxAdaptiveMspt; the defaults are 55 here and 35
     * there, but each range is checked on its own.
     */
    public static final ModConfigSpec.DoubleValue HARD_STOP_MSPT = BUILDER
            .comment("Automatic maintenance is blocked when Spark MSPT reaches this emergency threshold.")
            .defineInRange("hardStopMspt", 55.0, 1.0, 2_000.0);

    /**
     * This raw value is the upper bound that effectiveMaxScanFiles starts from; profiles can lower
     * it but never raise it.
     */
    public static final ModConfigSpec.IntValue MAX_SCAN_FILES = BUILDER
            .comment("Maximum files inspected during one automatic scan. Manual scans can bypass this limit.")
            .defineInRange("maxScanFiles", 25_000, 100, 5_000_000);

    public static final ModConfigSpec.IntValue MAX_SCAN_TIME_MS = BUILDER
            .comment("Maximum automatic scan time budget. Manual scans can bypass this limit.")
            .defineInRange("maxScanTimeMs", 150, 10, 60_000);

    public static final ModConfigSpec.IntValue MAX_CANDIDATES = BUILDER
            .comment("Maximum candidates retained in one scan result. Older/extra candidates are omitted from memory for safety.")
            .defineInRange("maxCandidates", 5_000, 100, 1_000_000);

    public static final ModConfigSpec.IntValue MAX_CLEANUP_FILES = BUILDER
            .comment("Maximum automatic deletions in one maintenance run.")
            .defineInRange("maxCleanupFiles", 1_000, 1, 100_000);

    /**
     * Scores are on a 0 to 100 scale, so 0 lets any score pass and 100 requires a perfect one.
     */
    public static final ModConfigSpec.IntValue MIN_AUTO_SCORE = BUILDER
            .comment("Minimum Smart Cache score required for automatic cleanup.",
                    "Automatic cleanup will never delete a REVIEW candidate below this safety threshold.")
            .defineInRange("minimumAutoSafetyScore", 80, 0, 100);

    public static final ModConfigSpec.BooleanValue ALLOW_REVIEW_AUTO_CLEAN = BUILDER
            .comment("Allow REVIEW candidates into automatic cleanup. Strongly discouraged; SAFE/PROBABLY_SAFE are the default.")
            .define("allowReviewAutoCleanup", false);

    public static final ModConfigSpec.IntValue MIN_SERVER_IDLE_MINUTES = BUILDER
            .comment("Minimum time with no players before automatic maintenance is allowed.")
            .defineInRange("minimumServerIdleMinutes", 5, 0, 1_440);

    public static final ModConfigSpec.IntValue SMART_SCORE_AGE_WEIGHT = BUILDER
            .comment("Smart scoring weight for file age. Higher values favor old cache artifacts.")
            .defineInRange("smartScoreAgeWeight", 4, 1, 20);

    public static final ModConfigSpec.IntValue CLEANUP_TIME_BUDGET_MS = BUILDER
            .comment("Maximum deletion time budget for automatic maintenance.")
            .defineInRange("cleanupTimeBudgetMs", 25, 1, 5_000);

    public static final ModConfigSpec.IntValue MAX_SMART_CLEANUP_FILES = BUILDER
            .comment("Maximum files deleted by manual /clearcache smart in one pass.")
            .defineInRange("maxSmartCleanupFiles", 1_000, 1, 100_000);

    public static final ModConfigSpec.IntValue SMART_CLEANUP_TIME_BUDGET_MS = BUILDER
            .comment("Time budget for manual /clearcache smart. Smart cleanup remains bounded even when invoked manually.")
            .defineInRange("smartCleanupTimeBudgetMs", 100, 1, 10_000);

    public static final ModConfigSpec.DoubleValue MAX_ADAPTIVE_CPU = BUILDER
            .comment("Automatic maintenance is postponed when CPU usage is above this value and CPU telemetry is available.")
            .defineInRange("maxAdaptiveCpu", 75.0, 1.0, 100.0);

    public static final ModConfigSpec.BooleanValue DISK_PRESSURE_ENABLED = BUILDER
            .comment("Enable disk pressure monitoring for maintenance decisions.")
            .define("diskPressureEnabled", true);

    public static final ModConfigSpec.IntValue MIN_FREE_DISK_GB = BUILDER
            .comment("Warning/maintenance threshold for free disk space.")
            .defineInRange("minimumFreeDiskGB", 10, 1, 100_000);

    /**
     * No rule ties this to minimumFreeDiskGB, so a configuration could set the critical value
     * above the warning value.
     */
    public static final ModConfigSpec.IntValue CRITICAL_FREE_DISK_GB = BUILDER
            .comment("Critical disk threshold. Only already-classified safe candidates are considered.")
            .defineInRange("criticalFreeDiskGB", 3, 1, 100_000);

    /**
     * Zero is within range, unlike maxBackupAgeDays, whose minimum is 1.
     */
    public static final ModConfigSpec.IntValue MAX_BACKUP_COUNT = BUILDER
            .comment("Maximum number of backup archives retained.")
            .defineInRange("maxBackupCount", 5, 0, 1_000);

    public static final ModConfigSpec.IntValue MAX_BACKUP_AGE_DAYS = BUILDER
            .comment("Maximum backup age in days.")
            .defineInRange("maxBackupAgeDays", 14, 1, 3_650);

    public static final ModConfigSpec.IntValue MAX_BACKUP_SIZE_GB = BUILDER
            .comment("Maximum total size of retained ZIP backup archives in GB. 0 disables this limit.")
            .defineInRange("maxBackupSizeGB", 2, 0, 100_000);

    public static final ModConfigSpec.IntValue MAX_RESTORE_FILES = BUILDER
            .comment("Maximum files a single restore operation may contain.")
            .defineInRange("maxRestoreFiles", 10_000, 1, 1_000_000);

    /**
     * A LongValue is needed because the default of 2,147,483,648 bytes (2 GiB) is one more than
     * Integer.MAX_VALUE; the range runs from 1 MiB to 107,374,182,400 bytes, which is 100 GiB.
     */
    public static final ModConfigSpec.LongValue MAX_RESTORE_BYTES = BUILDER
            .comment("Maximum uncompressed bytes allowed during one restore operation.")
            .defineInRange("maxRestoreBytes", 2_147_483_648L, 1_048_576L, 107_374_182_400L);

    public static final ModConfigSpec.IntValue MAX_HISTORY_ENTRIES = BUILDER
            .comment("Maximum cleanup history entries stored in world stats.")
            .defineInRange("maxHistoryEntries", 50, 1, 1_000);

    public static final ModConfigSpec.IntValue MAINTENANCE_LOCK_TTL_MINUTES = BUILDER
            .comment("Maximum lifetime of a maintenance lock. Locks are automatically released after this period to prevent permanent maintenance blocks.")
            .defineInRange("maintenanceLockTtlMinutes", 60, 1, 1_440);

    public static final ModConfigSpec.BooleanValue CLEANUP_ON_SHUTDOWN = BUILDER
            .comment("Deprecated compatibility option. Server-stopping cleanup is intentionally skipped in 1.2.1 for filesystem safety.")
            .define("cleanupOnShutdown", false);

    /**
     * Only the type is validated, so misspelled or lowercase names are stored as written and left
     * to normalizedProfile.
     */
    public static final ModConfigSpec.ConfigValue<String> PROFILE = BUILDER
            .comment("Maintenance profile: SAFE, BALANCED, LARGE_MODPACK or AGGRESSIVE.")
            .define("profile", "LARGE_MODPACK", value -> value instanceof String);

    /**
     * Must stay after every define call above.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; this is a plain constant outside the spec, so it cannot
     * be changed from the config file.
     */
    public static final long BACKUP_THRESHOLD_BYTES = 10L * 1024L * 1024L;
    /**
     * 24 × 60 × 60,000 = 86,400,000 ms, matching the 24-hour protection described for
     * maxCacheAgeDays.
     */
    public static final long RECENT_MS = 24L * 60L * 60_000L;

    /**
     * Trims and upper-cases with Locale.ROOT, so " safe " becomes "SAFE" regardless of the system
     * locale; null or any unrecognised name falls back to "LARGE_MODPACK", the same as the
     * default, so callers only ever see one of four names.
     */
    public static String normalizedProfile() {
        String value = PROFILE.get();
        if (value == null) return "LARGE_MODPACK";
        value = value.trim().toUpperCase(Locale.ROOT);
        return switch (value) {
            case "SAFE", "BALANCED", "LARGE_MODPACK", "AGGRESSIVE" -> value;
            default -> "LARGE_MODPACK";
        };
    }

    /**
     * Each branch takes the smaller of the configured value and a profile cap, except AGGRESSIVE,
     * which uses the raw value. With the default 25,000: SAFE gives 10,000, LARGE_MODPACK gives
     * 25,000 (the 50,000 cap is not reached), and BALANCED and AGGRESSIVE give 25,000.
     */
    public static int effectiveMaxScanFiles() {
        return switch (normalizedProfile()) {
            case "SAFE" -> Math.min(MAX_SCAN_FILES.get(), 10_000);
            case "LARGE_MODPACK" -> Math.min(MAX_SCAN_FILES.get(), 50_000);
            case "AGGRESSIVE" -> MAX_SCAN_FILES.get();
            // Because normalizedProfile returns only the four known names, this branch is reached
            // only for BALANCED.
            default -> Math.min(MAX_SCAN_FILES.get(), 25_000);
        };
    }

    /**
     * With the default 150 ms: SAFE gives 100, LARGE_MODPACK gives 150 (under its 250 cap), and
     * BALANCED and AGGRESSIVE both return the raw value, so those two profiles behave identically
     * here.
     */
    public static int effectiveMaxScanTimeMs() {
        return switch (normalizedProfile()) {
            case "SAFE" -> Math.min(MAX_SCAN_TIME_MS.get(), 100);
            case "LARGE_MODPACK" -> Math.min(MAX_SCAN_TIME_MS.get(), 250);
            case "AGGRESSIVE" -> MAX_SCAN_TIME_MS.get();
            default -> MAX_SCAN_TIME_MS.get();
        };
    }

    /**
     * With the default 1,000 files: SAFE gives 200, while LARGE_MODPACK, BALANCED and AGGRESSIVE
     * all give 1,000; LARGE_MODPACK only differs once the setting exceeds 1,000.
     */
    public static int effectiveMaxCleanupFiles() {
        return switch (normalizedProfile()) {
            case "SAFE" -> Math.min(MAX_CLEANUP_FILES.get(), 200);
            case "LARGE_MODPACK" -> Math.min(MAX_CLEANUP_FILES.get(), 1_000);
            case "AGGRESSIVE" -> MAX_CLEANUP_FILES.get();
            default -> MAX_CLEANUP_FILES.get();
        };
    }

    /**
     * With the default 25 ms: SAFE gives 10, and the other three profiles give 25; a configured
     * 100 ms would still be 25 under LARGE_MODPACK but 100 under BALANCED or AGGRESSIVE.
     */
    public static int effectiveCleanupBudgetMs() {
        return switch (normalizedProfile()) {
            case "SAFE" -> Math.min(CLEANUP_TIME_BUDGET_MS.get(), 10);
            case "LARGE_MODPACK" -> Math.min(CLEANUP_TIME_BUDGET_MS.get(), 25);
            case "AGGRESSIVE" -> CLEANUP_TIME_BUDGET_MS.get();
            default -> CLEANUP_TIME_BUDGET_MS.get();
        };
    }

    /**
     * Prevents instantiation, since everything in the class is static.
     */
    private CacheConfig() {
    }

    /**
     * Null or blank input is not risky. Otherwise the value is trimmed, lower-cased and given a
     * leading dot before the comparison, so "DAT" becomes ".dat" and " .Log " becomes ".log", and
     * both match. ".tmp" or ".cache" returns false. The four risky extensions are hard-coded and
     * do not read any config value.
     */
    public static boolean isRiskyExtension(String extension) {
        if (extension == null || extension.isBlank()) return false;
        String value = extension.trim().toLowerCase(Locale.ROOT);
        if (!value.startsWith(".")) value = "." + value;
        return value.equals(".dat") || value.equals(".log") || value.equals(".mca") || value.equals(".nbt");
    }
}
