/*
 * Exercises the API other mods call against a real temporary world that TestHost starts, and reads
 * the effects back from /clearcache command output. Each test registers cache providers, protected
 * paths or maintenance locks, checks how scan, list, clean and restore react, and undoes its
 * registrations in a finally block so a failed assertion does not leave them behind for later
 * tests. The last test checks the CacheCleanerEvent objects collected in TestHost.EVENTS for one
 * automatic clean and one empty manual clean.
 */
package com.ixrivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrivia.api.CacheCleanerAPI;
import com.ixrivia.classification.SafetyLevel;
import com.ixrivia.maintenance.MaintenanceLockManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CacheCleanerAPI for other mods (providers, protected paths, locks) and CacheCleanerEvent. */
class ApiJobsTest {
    /**
     * JUnit injects a new empty folder for every test, so each world starts from nothing.
     */
    @TempDir
    Path dir;

    /**
     * Runs after every test, passed or failed, so the next test's TestHost.start does not find a
     * host still running.
     */
    @AfterEach
    void stop() {
        TestHost.stop();
    }

    @Test
    void providerFilesAreClassifiedAtItsLevelAndAttributedToItsMod() {
        Path world = dir.resolve("world");
        TestHost.file(world, "level.dat", 100, 30);
        // x.bin has no cleanable extension, so the provider registered below is the only thing
        // that can make it a candidate.
        TestHost.file(world, "modcache/x.bin", 5000, 30);
        TestHost.start(world);
        try {
            CacheCleanerAPI.registerCacheProvider("testmod", "blobs", Path.of("modcache"), SafetyLevel.SAFE);
            // A second registration under the same mod and id is refused even with another path,
            // and a path that climbs out of the world with ../ is refused outright.
            assertThrows(IllegalStateException.class, () -> CacheCleanerAPI.registerCacheProvider("testmod", "blobs", Path.of("b"), SafetyLevel.SAFE));
            assertThrows(IllegalArgumentException.class, () -> CacheCleanerAPI.registerCacheProvider("testmod", "up", Path.of("../up"), SafetyLevel.SAFE));
            // 5000 bytes is shown as 4.88 KB (5000 / 1024 = 4.883), and a SAFE provider gives the
            // file a safety of 100.
            assertTrue(TestHost.run("/clearcache list", "candidates").contains("1. modcache/x.bin — 4.88 KB, SAFE, safety 100"));
            assertTrue(TestHost.run("/clearcache mods", "Mods").contains("• testmod — 1 file(s), 4.88 KB reclaimable"));

            // The IfAbsent variant leaves the existing entry alone, so providers still reports
            // path modcache and not other.
            CacheCleanerAPI.registerCacheProviderIfAbsent("testmod", "blobs", Path.of("other"), SafetyLevel.SAFE);
            assertTrue(TestHost.run("/clearcache providers", "locks").contains("testmod: blobs, path modcache, safety SAFE"));
            // Replacing keeps the file a candidate but moves it to REVIEW, which scores 60 for a
            // provider file.
            CacheCleanerAPI.replaceCacheProvider("testmod", "blobs", Path.of("modcache"), SafetyLevel.REVIEW);
            assertTrue(TestHost.run("/clearcache list", "candidates").contains("modcache/x.bin — 4.88 KB, REVIEW, safety 60"));

            CacheCleanerAPI.unregisterCacheProvider("testmod", "blobs");
            assertTrue(TestHost.run("/clearcache list", "candidates").contains("Cleanup candidates (0):"));
            assertFalse(TestHost.run("/clearcache providers", "locks").contains("testmod"));
        } finally {
            // This runs after the unregister above on the success path too, so a repeated
            // unregister must not throw.
            CacheCleanerAPI.unregisterCacheProvider("testmod", "blobs");
        }
    }

    @Test
    void protectedPathsAreNeverCandidatesNorRestoredOver() {
        // The assertions below expect three candidates in this world: DIM-1/cache/big.cache,
        // cache/old.cache and tmp/old.tmp.
        Path world = TestHost.world(dir);
        TestHost.start(world);
        try {
            // The protected path is matched from the world root, so cache/old.cache drops out
            // while DIM-1/cache/big.cache stays, leaving 2 candidates and 2 deletions.
            CacheCleanerAPI.registerProtectedPath("testmod-keep", Path.of("cache"));
            assertTrue(TestHost.run("/clearcache scan", "Found").contains("Found 2 candidates"));
            assertTrue(TestHost.run("/clearcache", "Folders").contains("2 files deleted"));
            assertTrue(Files.exists(world.resolve("cache/old.cache")));

            // Protecting DIM-1 after the backup was written makes the restore of backup 1 reject
            // its DIM-1 entry, and the failed validation restores nothing.
            CacheCleanerAPI.registerProtectedPath("testmod-nether", Path.of("DIM-1"));
            String out = TestHost.run("/clearcache restore 1", "restore");
            assertTrue(out.contains("restore validation failed: unsafe archive path: DIM-1/cache/big.cache"), out);
            assertFalse(Files.exists(world.resolve("DIM-1/cache/big.cache")));
        } finally {
            CacheCleanerAPI.unregisterProtectedPath("testmod-keep");
            CacheCleanerAPI.unregisterProtectedPath("testmod-nether");
        }
    }

    @Test
    void anonymousAndNamedMaintenanceLocksBlockCleaning() {
        Path world = TestHost.world(dir);
        TestHost.start(world);
        // While this anonymous lock is held, a clean fails with the lock's owner and reason in the
        // message.
        MaintenanceLockManager.Handle handle = CacheCleanerAPI.acquireMaintenanceLock("tester", "world sync");
        try {
            assertTrue(TestHost.run("/clearcache", "failed").contains("Operation failed: maintenance lock: tester: world sync"));
            assertTrue(TestHost.run("/clearcache status", "Active locks").contains("Active locks: 1"));
            // Closing releases the lock; the finally block closes it again, so a second close must
            // be harmless.
            handle.close();
            assertTrue(CacheCleanerAPI.acquireNamedMaintenanceLock("testmod:sync", "tester", "named"));
            // A named lock is exclusive by id: a second acquire under the same id returns false
            // instead of throwing, and the lock list still shows one lock.
            assertFalse(CacheCleanerAPI.acquireNamedMaintenanceLock("testmod:sync", "other", "again"));
            assertTrue(TestHost.run("/clearcache locks", "]").contains("Maintenance locks: 1\n• tester — named [testmod:sync]"));
            assertTrue(TestHost.run("/clearcache", "failed").contains("maintenance lock: tester: named"));
            assertTrue(Files.exists(world.resolve("cache/old.cache")));
            CacheCleanerAPI.releaseMaintenanceLock("testmod:sync");
            // Once the named lock is released by id, the clean deletes all three candidates.
            assertTrue(TestHost.run("/clearcache", "Folders").contains("3 files deleted"));
        } finally {
            handle.close();
            CacheCleanerAPI.releaseMaintenanceLock("testmod:sync");
        }
    }

    @Test
    void automaticAndEmptyManualCleansPostTheirEvent() {
        // Zero idle minutes with adaptive mode off lets the automatic clean start right after the
        // host starts; EVENTS is emptied so the first event seen is that run's.
        CacheConfig.MIN_SERVER_IDLE_MINUTES.set(0);
        CacheConfig.ADAPTIVE_MODE.set(false);
        TestHost.EVENTS.clear();
        try {
            TestHost.start(TestHost.world(dir));
            TestHost.tickUntil(() -> !TestHost.EVENTS.isEmpty());
            CacheCleanerEvent auto = TestHost.EVENTS.get(0);
            assertEquals(CacheCleanerEvent.Type.AUTO, auto.getType());
            assertEquals(3, auto.getFilesDeleted());
            // The three candidates total 11 MiB + 2 KiB + 4 KiB = 11,534,336 + 6,144 = 11,540,480
            // bytes.
            assertEquals(11 * 1024 * 1024 + 2048 + 4096, auto.getBytesFreed());
            assertTrue(auto.getDurationMs() >= 0);

            // The automatic clean has already removed everything, so this manual clean deletes 0
            // files; the regex captures the reported time so it can be compared exactly with the
            // event's duration.
            Matcher time = Pattern.compile("0 files deleted[\\s\\S]*Time: (\\d+) ms").matcher(TestHost.run("/clearcache", "Folders"));
            assertTrue(time.find());
            assertEquals(2, TestHost.EVENTS.size());
            CacheCleanerEvent manual = TestHost.EVENTS.get(1);
            assertEquals(CacheCleanerEvent.Type.MANUAL, manual.getType());
            // Summing the two counts checks both for zero in one assertion.
            assertEquals(0, manual.getFilesDeleted() + manual.getBytesFreed());
            assertEquals(Long.parseLong(time.group(1)), manual.getDurationMs());
        } finally {
            // CacheConfig values are static and shared with later tests, so both settings are put
            // back even if an assertion failed.
            CacheConfig.MIN_SERVER_IDLE_MINUTES.set(5);
            CacheConfig.ADAPTIVE_MODE.set(true);
        }
    }
}
