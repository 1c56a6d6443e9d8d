/*
 * Checks the server-side rules that decide whether maintenance may run, calling the lock manager,
 * coordinator, cleaner utility, ModEvents and stats directly on a host started over a temporary
 * world. Named locks block both clean and preview with a reason built from owner and purpose. The
 * coordinator accepts one job at a time and passes either the result or the thrown exception to
 * its callbacks. Automatic runs are held back by idle time, a lock, an online player or adaptive
 * CPU limits, and stats, schedule override included, are stored per world.
 */
package com.ixrivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixrivia.maintenance.MaintenanceCoordinator;
import com.ixrivia.maintenance.MaintenanceLockManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Locks, the coordinator's one-job rule, the conditions of automatic runs, the schedule override and stats files. */
class CoordinationRulesTest {
    @TempDir
    Path dir;

    @AfterEach
    void restore() {
        // restoreConfig undoes the TestHost.set values; the override is cleared separately because
        // it is kept in the stats, not the config.
        TestHost.restoreConfig();
        CacheCleanerStats.setScheduleOverride(0);
        TestHost.stop();
    }

    @Test
    void locksBlockCleanAndPreviewUntilReleased() {
        Path world = TestHost.world(dir);
        TestHost.start(world);
        // A TTL of 2 minutes must give a lock that lasts 120,000 ms from acquisition, within 50
        // ms.
        TestHost.set(CacheConfig.MAINTENANCE_LOCK_TTL_MINUTES, 2);
        // The owner is trimmed, as the reason "tester: testing" shows, and a second acquire under
        // the same name fails while the first one holds.
        assertTrue(MaintenanceLockManager.acquireNamed("rules", " tester ", "testing"));
        assertFalse(MaintenanceLockManager.acquireNamed("rules", "other", "other"));
        MaintenanceLockManager.LockInfo lock = MaintenanceLockManager.activeLocks().get(0);
        assertEquals(120_000, lock.expiresAtMillis() - lock.acquiredAtMillis(), 50);
        // Clean returns a failure reason and preview a blocked flag, both with the same
        // "maintenance lock: owner: purpose" text.
        assertEquals("maintenance lock: tester: testing", CacheCleanerUtil.clean(world, false).failureReason());
        CacheCleanerUtil.PreviewResult preview = CacheCleanerUtil.preview(world, true, false);
        assertTrue(preview.blocked());
        assertEquals("maintenance lock: tester: testing", preview.blockReason());
        MaintenanceLockManager.release("rules");
        // A handle with a blank owner and a null purpose reports "unknown: unspecified";
        // try-with-resources releases it, and only then does clean delete the three candidates.
        try (MaintenanceLockManager.Handle handle = MaintenanceLockManager.acquire(" ", null)) {
            assertEquals("unknown: unspecified", MaintenanceLockManager.blockingSummary());
            assertEquals(0, CacheCleanerUtil.clean(world, false).filesDeleted());
        }
        assertFalse(MaintenanceLockManager.isLocked());
        assertEquals(3, CacheCleanerUtil.clean(world, false).filesDeleted());
    }

    @Test
    void coordinatorRunsOneJobAtATime() {
        TestHost.output();
        MinecraftServer server = TestHost.LAUNCHER.startServer(TestHost.world(dir));
        CountDownLatch gate = new CountDownLatch(1);
        AtomicReference<Object> done = new AtomicReference<>();
        // The first job blocks on the latch, so the coordinator stays in CLEANING; success and
        // failure both go to done, which holds whichever comes back.
        assertTrue(MaintenanceCoordinator.trySubmit(MaintenanceCoordinator.State.CLEANING, () -> {
            gate.await();
            return "first";
        }, server, done::set, done::set));
        // A second job is refused while busy, both from the API and from the scan command, which
        // names the current state.
        assertFalse(MaintenanceCoordinator.trySubmit(MaintenanceCoordinator.State.SCANNING, () -> "second", server, done::set, done::set));
        TestHost.run("/clearcache scan", "Maintenance is busy: CLEANING");
        gate.countDown();
        TestHost.tickUntil(() -> done.get() != null);
        assertEquals("first", done.get());
        assertFalse(MaintenanceCoordinator.isBusy());
        // A job that throws passes its IOException to the failure callback and leaves the
        // coordinator free for the next scan.
        assertTrue(MaintenanceCoordinator.trySubmit(MaintenanceCoordinator.State.SCANNING, () -> {
            throw new IOException("boom");
        }, server, done::set, done::set));
        TestHost.tickUntil(() -> done.get() instanceof IOException);
        assertEquals("boom", ((IOException) done.get()).getMessage());
        TestHost.run("/clearcache scan", "Found 3 candidates");
    }

    @Test
    void automaticRunWaitsForItsConditions() throws Exception {
        Path world = TestHost.world(dir);
        Path big = world.resolve("DIM-1/cache/big.cache");
        // Adaptive checks off and the free-disk minimum raised, so the run, once allowed, is the
        // disk pressure run the final wait expects.
        TestHost.set(CacheConfig.ADAPTIVE_MODE, false);
        TestHost.set(CacheConfig.MIN_FREE_DISK_GB, 100_000);
        TestHost.set(CacheConfig.MIN_SERVER_IDLE_MINUTES, 5);
        TestHost.start(world);
        // 1200 ticks don't reach the 5 minutes of idle time; each later stage removes one blocker
        // and adds another.
        TestHost.ticks(1200);
        assertTrue(Files.exists(big), "idle time not reached");
        TestHost.set(CacheConfig.MIN_SERVER_IDLE_MINUTES, 0);
        MaintenanceLockManager.acquireNamed("rules", "tester", "testing");
        TestHost.ticks(1200);
        assertTrue(Files.exists(big), "lock held");
        MaintenanceLockManager.release("rules");
        TestHost.run("join", "Dev joined");
        TestHost.ticks(1200);
        assertTrue(Files.exists(big), "player online");
        // TPS and MSPT limits are set so they pass, leaving a CPU limit of 1.0 as the only one a
        // busy core can exceed.
        TestHost.set(CacheConfig.ADAPTIVE_MODE, true);
        TestHost.set(CacheConfig.MIN_ADAPTIVE_TPS, 0.0);
        TestHost.set(CacheConfig.MAX_ADAPTIVE_MSPT, 1000.0);
        TestHost.set(CacheConfig.HARD_STOP_MSPT, 2000.0);
        TestHost.set(CacheConfig.MAX_ADAPTIVE_CPU, 1.0);
        // the stand-in Spark reads the system CPU load since its previous poll: keep a core busy, poll 50 ms apart
        AtomicBoolean busy = new AtomicBoolean(true);
        new Thread(() -> {
            while (busy.get()) Thread.onSpinWait();
        }).start();
        try {
            // metrics() is polled once before the player leaves, and the 24 ticks run 50 ms apart.
            Thread.sleep(300);
            SparkInteg.metrics();
            Thread.sleep(100);
            TestHost.run("leave", "Dev left");
            for (int i = 0; i < 24; i++) {
                TestHost.LAUNCHER.tick();
                Thread.sleep(50);
            }
        } finally {
            // The spinning thread stops even if a tick or a sleep throws.
            busy.set(false);
        }
        assertTrue(Files.exists(big), "CPU above maxAdaptiveCpu");
        // With adaptive checks off nothing blocks the run; output is gathered until the disk
        // pressure notice appears.
        TestHost.set(CacheConfig.ADAPTIVE_MODE, false);
        StringBuilder seen = new StringBuilder();
        TestHost.tickUntil(() -> seen.append(TestHost.output()).indexOf("Cache Cleaner (disk pressure maintenance): removed 3 files") >= 0);
        assertFalse(Files.exists(big));
    }

    @Test
    void scheduleOverrideClampsAndStatsPersist() throws Exception {
        Path world = dir.resolve("world");
        Path stats = world.resolve("cachecleaner-stats.json");
        Files.createDirectories(world);
        // Seeds the stats with a total, an override of 42 and one history entry of 7 files, which
        // the start must read back.
        Files.writeString(stats, "{\"totalFreedBytes\":123456,\"lastCleanMs\":1000,\"scheduleOverrideMinutes\":42,"
                + "\"history\":[{\"timeMs\":1000,\"files\":7,\"bytes\":123456}]}");
        TestHost.start(world);
        assertEquals(42, ModEvents.scheduleIntervalMinutes());
        assertEquals(123456, CacheCleanerStats.totalFreedBytes());
        assertEquals(7, CacheCleanerStats.history().get(0).files);
        // Overrides are clamped to 1..1440 minutes: 5000 becomes 1440 and 0 becomes 1.
        ModEvents.setScheduleInterval(5000);
        assertEquals(1440, ModEvents.scheduleIntervalMinutes());
        ModEvents.setScheduleInterval(0);
        assertEquals(1, ModEvents.scheduleIntervalMinutes());
        // Recording 1000 bytes raises the total to 123,456 + 1,000 = 124,456; stop writes the
        // file, whose history lists the new 2-file entry before the old 7.
        CacheCleanerStats.record(2, 1000, 5);
        TestHost.stop();
        JsonObject saved = JsonParser.parseString(Files.readString(stats)).getAsJsonObject();
        assertEquals(124456, saved.get("totalFreedBytes").getAsLong());
        assertEquals(1, saved.get("scheduleOverrideMinutes").getAsInt());
        assertEquals(List.of(2, 7), saved.getAsJsonArray("history").asList().stream().map(e -> e.getAsJsonObject().get("files").getAsInt()).toList());
        TestHost.start(world);
        TestHost.set(CacheConfig.SCHEDULE_INTERVAL_MINUTES, 30);
        // An override of 0 removes it, so the configured 30 minutes applies.
        CacheCleanerStats.setScheduleOverride(0);
        assertEquals(30, ModEvents.scheduleIntervalMinutes());
    }

    @Test
    void statsBelongToTheirWorld() throws Exception {
        Path corrupt = dir.resolve("corrupt");
        Files.createDirectories(corrupt);
        // Unparsable stats are logged as STATS_LOAD_FAIL with the file path; while the log can't
        // be read, the poll counts it as not yet written.
        Files.writeString(corrupt.resolve("cachecleaner-stats.json"), "{not json");
        TestHost.start(corrupt);
        Path log = Path.of("logs/cachecleaner.log");
        TestHost.tickUntil(() -> {
            try {
                return Files.readString(log).contains("STATS_LOAD_FAIL] [0] [" + corrupt.resolve("cachecleaner-stats.json"));
            } catch (IOException ex) {
                return false;
            }
        });
        CacheCleanerStats.record(2, 1000, 5);
        ModEvents.setScheduleInterval(42);
        TestHost.stop();
        Path fresh = dir.resolve("fresh");
        Files.createDirectories(fresh);
        TestHost.start(fresh);
        // A fresh world starts with no history, no freed total and the configured 60 minutes, with
        // nothing carried over from the other world.
        assertEquals(0, CacheCleanerStats.history().size(), "history of another world");
        assertEquals(0, CacheCleanerStats.totalFreedBytes());
        assertEquals(60, ModEvents.scheduleIntervalMinutes());
    }
}
