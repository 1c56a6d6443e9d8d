/*
 * Checks how a clean chooses, limits and backs up what it deletes, using the shared fixture world
 * plus a 10 MiB other/exact.cache and a deep-only deep/old.mcc added before every test. Preview,
 * smartClean and clean are called directly on CacheCleanerUtil, and settings changed through
 * TestHost.set are restored after each test. The backup tests open the zip archives written to
 * cache_backup and check their entries and how many are kept.
 */
package com.ixrivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of a clean: smart score threshold, file limits, profile budgets, backups and retention, REVIEW opt-in. */
class CleanRulesTest {
    @TempDir
    Path dir;
    private Path world;

    @BeforeEach
    void start() {
        world = TestHost.world(dir);
        // Exactly 10 MiB; the backup test finds only the 11 MiB fixture file in the archive, so
        // this file marks the boundary of what gets backed up.
        TestHost.file(world, "other/exact.cache", 10 * 1024 * 1024, 30);
        TestHost.file(world, "deep/old.mcc", 100, 30);
        TestHost.start(world);
    }

    @AfterEach
    void restore() {
        TestHost.restoreConfig();
        TestHost.stop();
    }

    private boolean exists(String rel) {
        return Files.exists(world.resolve(rel));
    }

    /**
     * Lists every entry in cache_backup, zip or not.
     */
    private List<Path> zips() throws Exception {
        try (Stream<Path> files = Files.list(world.resolve("cache_backup"))) {
            return files.toList();
        }
    }

    @Test
    void smartScoreThresholdAndFileLimits() {
        // Four selected: the three fixture candidates plus exact.cache, while the deep-only .mcc
        // stays out.
        assertEquals(4, CacheCleanerUtil.preview(world, true, false).selectedCandidates());
        TestHost.set(CacheConfig.MIN_AUTO_SCORE, 100);
        CacheCleanerUtil.PreviewResult preview = CacheCleanerUtil.preview(world, true, false);
        // A minimum score of 100 leaves one of the four, the fixture's DIM-1 big.cache.
        assertEquals(1, preview.selectedCandidates());
        assertEquals(world.resolve("DIM-1/cache/big.cache"), preview.selected().get(0).path());
        TestHost.set(CacheConfig.MIN_AUTO_SCORE, 80);
        // With a one-file cap the smart clean stops after big.cache and flags the result as
        // truncated.
        TestHost.set(CacheConfig.MAX_SMART_CLEANUP_FILES, 1);
        CacheCleanerUtil.CleanResult smart = CacheCleanerUtil.smartClean(world, false, false);
        assertEquals(1, smart.filesDeleted());
        assertTrue(smart.truncated());
        assertFalse(exists("DIM-1/cache/big.cache"));
        // MAX_CLEANUP_FILES caps the ordinary clean the same way; it takes cache/old.cache and
        // leaves exact.cache and old.tmp.
        TestHost.set(CacheConfig.MAX_CLEANUP_FILES, 1);
        CacheCleanerUtil.CleanResult auto = CacheCleanerUtil.clean(world, false, null, false, true);
        assertEquals(1, auto.filesDeleted());
        assertTrue(auto.truncated());
        assertFalse(exists("cache/old.cache"));
        assertTrue(exists("other/exact.cache") && exists("tmp/old.tmp"));
    }

    @Test
    void profileLimitsBudgets() {
        // Base values the profiles are measured against; each row reads max cleanup files, max
        // scan files, max scan time in ms and cleanup budget in ms.
        TestHost.set(CacheConfig.MAX_CLEANUP_FILES, 100_000);
        TestHost.set(CacheConfig.MAX_SCAN_FILES, 5_000_000);
        TestHost.set(CacheConfig.MAX_SCAN_TIME_MS, 60_000);
        TestHost.set(CacheConfig.CLEANUP_TIME_BUDGET_MS, 5_000);
        // AGGRESSIVE passes the base values through, " balanced " is accepted despite spaces and
        // lower case, and the unknown name gives the same row as LARGE_MODPACK.
        for (String[] row : new String[][] {{"SAFE", "200 10000 100 10"}, {" balanced ", "100000 25000 60000 5000"},
                {"LARGE_MODPACK", "1000 50000 250 25"}, {"AGGRESSIVE", "100000 5000000 60000 5000"}, {"bogus", "1000 50000 250 25"}}) {
            TestHost.set(CacheConfig.PROFILE, row[0]);
            assertEquals(row[1], CacheConfig.effectiveMaxCleanupFiles() + " " + CacheConfig.effectiveMaxScanFiles() + " "
                    + CacheConfig.effectiveMaxScanTimeMs() + " " + CacheConfig.effectiveCleanupBudgetMs(), row[0]);
        }
    }

    @Test
    void backupsOfLargeFilesAndRetention() throws Exception {
        // With MAX_BACKUP_COUNT at 1, the new backup must push this older archive out.
        Path old = TestHost.file(world, "cache_backup/backup-20000101-000000.zip", 10, 1);
        TestHost.set(CacheConfig.MAX_BACKUP_COUNT, 1);
        // Four deletions are the three fixture candidates plus exact.cache.
        assertEquals(4, CacheCleanerUtil.clean(world, false).filesDeleted());
        List<Path> zips = zips();
        assertEquals(1, zips.size());
        assertFalse(zips.contains(old));
        try (ZipFile zip = new ZipFile(zips.get(0).toFile())) {
            // The archive holds big.cache under its world-relative path next to manifest.json.
            assertEquals(List.of("DIM-1/cache/big.cache", "manifest.json"), zip.stream().map(e -> e.getName()).sorted().toList());
        }
    }

    @Test
    void backupDisabledOrFailing() throws Exception {
        // A plain file where the backup folder should be makes the backup fail, and the clean then
        // deletes nothing.
        Files.writeString(world.resolve("cache_backup"), "not a folder");
        CacheCleanerUtil.CleanResult failed = CacheCleanerUtil.clean(world, false);
        assertTrue(failed.failureReason().startsWith("backup failed"), failed.failureReason());
        assertEquals(0, failed.filesDeleted());
        assertTrue(exists("DIM-1/cache/big.cache") && exists("tmp/old.tmp"));
        Files.delete(world.resolve("cache_backup"));
        // With backups off, the same clean deletes all four and never creates cache_backup.
        TestHost.set(CacheConfig.ENABLE_BACKUP, false);
        assertEquals(4, CacheCleanerUtil.clean(world, false).filesDeleted());
        assertFalse(exists("DIM-1/cache/big.cache"));
        assertFalse(exists("cache_backup"));
    }

    @Test
    void reviewCandidatesNeedOptIn() {
        // A threshold of 50 keeps the score from being the reason the .mcc is left out.
        TestHost.set(CacheConfig.MIN_AUTO_SCORE, 50);
        CacheCleanerUtil.Candidate mcc = CacheCleanerUtil.scan(world, null, true, false).candidates().stream()
                .filter(c -> c.path().endsWith("old.mcc")).findFirst().orElseThrow();
        // The .mcc is a REVIEW candidate: its score clears 50, yet it is not automatically
        // reclaimable, and the preview still selects only the four other files.
        assertFalse(mcc.autoReclaimable());
        assertTrue(mcc.smartScore() >= 50);
        assertEquals(4, CacheCleanerUtil.preview(world, true, true).selectedCandidates());
        CacheCleanerUtil.smartClean(world, false, true);
        assertTrue(exists("deep/old.mcc"));
        // Only with REVIEW auto-clean allowed does a smart clean take it; the earlier smart clean
        // already removed the rest, so exactly one file goes.
        TestHost.set(CacheConfig.ALLOW_REVIEW_AUTO_CLEAN, true);
        CacheCleanerUtil.CleanResult result = CacheCleanerUtil.smartClean(world, false, true);
        assertEquals(1, result.filesDeleted());
        assertFalse(exists("deep/old.mcc"));
    }
}
