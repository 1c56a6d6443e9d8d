/*
 * Runs whole maintenance flows on a host server: automatic cleanup on world load and on disk
 * pressure, the stopping path, stats per world, the action log with its rotation, and the config
 * file. Each test builds the default world with the three candidates in CANDIDATES, starts the
 * host, and then watches console output, the log file or the world files, polling with tickUntil.
 * Settings are changed directly on CacheConfig, and reset puts them back and stops the host after
 * every test.
 */
package com.ixrivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Automatic maintenance on server events, stopping, world stats, the action log and the config file. */
class MaintenanceJobsTest {
    /**
     * The log sits at a fixed path relative to the working directory, so its content carries over
     * between tests; the rotation test deletes the old copy first.
     */
    private static final Path LOG = Path.of("logs/cachecleaner.log");
    private static final Path OLD_LOG = Path.of("logs/cachecleaner.log.old");
    /**
     * The default world's three cleanup candidates, relative to the world folder.
     */
    private static final List<String> CANDIDATES = List.of("DIM-1/cache/big.cache", "tmp/old.tmp", "cache/old.cache");

    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        CacheConfig.ENABLE_AUTO_CLEAN.set(true);
        CacheConfig.ADAPTIVE_MODE.set(true);
        CacheConfig.MIN_SERVER_IDLE_MINUTES.set(5);
        CacheConfig.MIN_FREE_DISK_GB.set(10);
        CacheConfig.CLEANUP_ON_SHUTDOWN.set(false);
        CacheConfig.MAX_LOG_SIZE_MB.set(10);
        CacheCleanerStats.setScheduleOverride(0);
        TestHost.stop();
    }

    private static void has(String out, String... parts) {
        // On failure the message names the missing part and prints the whole output.
        for (String part : parts) assertTrue(out.contains(part), "missing '" + part + "' in:\n" + out);
    }

    private static String read(Path file) {
        try {
            // A missing file reads as empty text, so polls can start before it is written.
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static String await(String expected) {
        // Each output() result is appended to seen, so the text is found even when split over
        // several polls, and everything gathered is returned.
        StringBuilder seen = new StringBuilder();
        TestHost.tickUntil(() -> seen.append(TestHost.output()).indexOf(expected) >= 0);
        return seen.toString();
    }

    private static void assertCandidates(Path world, boolean present) {
        // present true expects all three candidates to exist, false expects all gone; the message
        // names the file that differs.
        for (String f : CANDIDATES) assertEquals(present, Files.exists(world.resolve(f)), f);
    }

    @Test
    void autoCleanOnWorldLoadIsBroadcastOnlyWhenEnabled() {
        // Idle and adaptive gates are open, so only the auto clean flag decides; 1000 ticks
        // without a broadcast show that nothing ran.
        CacheConfig.ADAPTIVE_MODE.set(false);
        CacheConfig.MIN_SERVER_IDLE_MINUTES.set(0);
        CacheConfig.ENABLE_AUTO_CLEAN.set(false);
        Path world = TestHost.world(dir);
        TestHost.start(world);
        TestHost.ticks(1000);
        assertFalse(TestHost.output().contains("Cache Cleaner ("));
        assertCandidates(world, true);
        TestHost.stop();
        CacheConfig.ENABLE_AUTO_CLEAN.set(true);
        TestHost.start(world);
        // After a restart with the flag on, the load-time run removes the three candidates but
        // keeps level.dat.
        has(await("on world load"), "Cache Cleaner (on world load): removed 3 files, freed 11.01 MB (11.0 MB)");
        assertCandidates(world, false);
        assertTrue(Files.exists(world.resolve("level.dat")));
    }

    @Test
    void diskPressureRunsMaintenanceOnTickOnceNoPlayerIsOn() {
        CacheConfig.ADAPTIVE_MODE.set(false);
        Path world = TestHost.world(dir);
        TestHost.start(world);
        // The player joins before the disk minimum is raised, so the 1000 ticks pass under disk
        // pressure without a run.
        TestHost.run("join", "joined");
        CacheConfig.MIN_SERVER_IDLE_MINUTES.set(0);
        CacheConfig.MIN_FREE_DISK_GB.set(100000);
        TestHost.ticks(1000);
        assertFalse(TestHost.output().contains("Cache Cleaner ("));
        assertCandidates(world, true);
        // The run starts when the player leaves and appears in history with reason DISK_PRESSURE.
        has(TestHost.run("leave", "disk pressure"), "Cache Cleaner (disk pressure maintenance): removed 3 files, freed 11.01 MB");
        assertCandidates(world, false);
        has(TestHost.run("/clearcache history", "history"), " | 3 | 11.01 MB | ", "DISK_PRESSURE");
    }

    @Test
    void stoppingLogsTheSkippedCleanupStopsWorkersAndAllowsARestart() throws InterruptedException {
        CacheConfig.CLEANUP_ON_SHUTDOWN.set(true);
        Path world = TestHost.world(dir);
        TestHost.start(world);
        // split with limit -1 keeps trailing empty parts, so the count is occurrences + 1 even
        // when the log ends with the marker.
        int before = read(LOG).split("SHUTDOWN_CLEANUP_SKIPPED", -1).length;
        TestHost.stop();
        // Waits up to 100 × 50 ms = 5 seconds for the worker threads to end.
        for (int i = 0; i < 100 && workerAlive(); i++) Thread.sleep(50);
        assertFalse(workerAlive(), "maintenance, stats or logger thread still running after stop");
        TestHost.start(world);
        // The skipped shutdown cleanup must appear in the log once the host runs again, and a
        // manual cleanup still removes all three files.
        TestHost.tickUntil(() -> read(LOG).split("SHUTDOWN_CLEANUP_SKIPPED", -1).length > before);
        has(read(LOG), "[WARN] [SHUTDOWN_CLEANUP_SKIPPED] [0] [Server is stopping]");
        has(TestHost.run("/clearcache", "Folders"), "Cleanup finished: 3 files deleted");
    }

    private static boolean workerAlive() {
        // Matches workers by exact thread name, so other JVM threads are not counted.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && t.getName().matches("CacheCleaner-(Maintenance|Stats|Logger)"));
    }

    @Test
    void statsAreSavedInTheWorldAndReadBackAtTheNextStart() throws IOException {
        Path world = TestHost.world(dir.resolve("a"));
        Path stats = world.resolve("cachecleaner-stats.json");
        Files.writeString(stats, "{}");
        TestHost.start(world);
        TestHost.run("/clearcache schedule 15", "set");
        TestHost.run("/clearcache", "Folders");
        TestHost.tickUntil(() -> read(stats).contains("\"files\": 3"));
        // 11,534,336 + 2,048 + 4,096 = 11,540,480 bytes for the three candidates, polled until the
        // entry is in the file.
        has(read(stats), "\"totalFreedBytes\": 11540480", "\"scheduleOverrideMinutes\": 15", "\"bytes\": 11540480", "\"reason\": \"MANUAL\"");
        TestHost.stop();
        // A second world gets its own file, schedule and cleanup; back in the first, history still
        // has one entry and the interval is 15.
        Path other = dir.resolve("b/world");
        TestHost.file(other, "tmp/other.tmp", 2048, 30);
        TestHost.start(other);
        TestHost.run("/clearcache schedule 30", "set");
        TestHost.run("/clearcache", "Folders");
        TestHost.stop();
        TestHost.start(world);
        String history = TestHost.run("/clearcache history", "history");
        has(history, "1. ", " | 3 | 11.01 MB | ");
        assertFalse(history.contains("2. "), history);
        has(TestHost.run("/clearcache status", "[Deep clean]"), "Total freed: 11.01 MB", "Cleanup interval: 15 min");
        assertFalse(TestHost.run("/clearcache status", "[Deep clean]").contains("Last cleanup: never"));
    }

    @Test
    void deletesAreLoggedAndTheLogRotatesPastItsLimit() throws IOException {
        Path world = TestHost.world(dir);
        TestHost.start(world);
        Files.createDirectories(LOG.getParent());
        Files.deleteIfExists(OLD_LOG);
        String filler = "x".repeat(1023) + "\n";
        // 1100 lines of 1,024 bytes are 1,126,400 bytes, above the 1,048,576 of a 1 MB limit once
        // MAX_LOG_SIZE_MB is 1.
        Files.writeString(LOG, filler.repeat(1100), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        CacheConfig.MAX_LOG_SIZE_MB.set(1);
        TestHost.run("/clearcache", "Folders");
        Path root = world.toAbsolutePath().normalize();
        TestHost.tickUntil(() -> CANDIDATES.stream().allMatch(f -> read(LOG).contains(root.resolve(f).toString())));
        String log = read(LOG);
        // Each DELETE entry holds the size in bytes and the absolute normalized path, and after
        // rotation the filler is only in the .old file.
        has(log, "[INFO] [DELETE] [11534336] [" + root.resolve(CANDIDATES.get(0)) + "]",
                "[INFO] [DELETE] [2048] [" + root.resolve(CANDIDATES.get(1)) + "]",
                "[INFO] [DELETE] [4096] [" + root.resolve(CANDIDATES.get(2)) + "]");
        assertFalse(log.contains(filler));
        has(read(OLD_LOG), filler);
    }

    @Test
    void configFileHoldsTheDefaultsAndItsValuesAreRead() throws IOException {
        Path config = Path.of("config/cachecleaner-common.toml");
        String text = read(config);
        has(text, "maxCacheAgeDays = 7", "extensionsToClean = [\".cache\", \".tmp\"]", "deepCleanExtensions = [\".mcc\", \".neoforge-tmp\"]",
                "maxLogSizeMB = 10", "minimumServerIdleMinutes = 5", "profile = \"LARGE_MODPACK\"");
        Path world = TestHost.world(dir);
        // Files aged 35 and 45 exceed the default of 7, making five candidates.
        TestHost.file(world, "cache/mid.cache", 100, 35);
        TestHost.file(world, "cache/ancient.cache", 100, 45);
        TestHost.start(world);
        has(TestHost.run("/clearcache list", "5. "), "cache/mid.cache", "cache/ancient.cache");
        Path copy = dir.resolve("cachecleaner-common.toml");
        // A copy with maxCacheAgeDays = 40 leaves only the 45-day file; finally reloads the real
        // file so later tests see the defaults.
        Files.writeString(copy, text.replace("maxCacheAgeDays = 7", "maxCacheAgeDays = 40"));
        try {
            CacheConfig.SPEC.load(copy);
            String out = TestHost.run("/clearcache list", "candidates");
            has(out, "Cleanup candidates (1):", "1. cache/ancient.cache");
            assertFalse(out.contains("mid.cache"), out);
        } finally {
            CacheConfig.SPEC.load(config);
        }
        assertEquals(7, CacheConfig.MAX_CACHE_AGE_DAYS.get());
    }
}
