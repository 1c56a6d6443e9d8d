/*
 * Runs the /clearcache command tree through the server's dispatcher with TestHost.run, passing
 * each command together with text its reply is expected to contain, and checks the printed output
 * and the files left in the world. Every test starts from the shared fixture world plus
 * deep/old.mcc through startWorld, so plain cleans remove three files and deep ones also the .mcc.
 * Player tests join a player first so that context, permission and menu behaviour can be checked.
 * After each test the schedule override is reset and the host stopped.
 */
package com.ixrivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrivia.api.CacheCleanerAPI;
import com.ixrivia.classification.SafetyLevel;
import com.ixrivia.maintenance.MaintenanceLockManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /clearcache command tree, run through the dispatcher from the console or a joined player. */
class CommandJobsTest {
    @TempDir
    Path dir;

    @AfterEach
    void stop() {
        // Clears the override that /clearcache schedule sets, so an interval chosen in one test
        // does not carry into the next.
        CacheCleanerStats.setScheduleOverride(0);
        TestHost.stop();
    }

    /**
     * Checks every part and prints the whole output when one is missing.
     */
    private static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), "missing '" + part + "' in:\n" + out);
    }

    private Path startWorld() {
        Path world = TestHost.world(dir);
        // 300 bytes and 30 days old; being deep-only, it shows which commands reach deep
        // extensions.
        TestHost.file(world, "deep/old.mcc", 300, 30);
        TestHost.start(world);
        return world;
    }

    @Test
    void cleanReportsDeletesBacksUpRecordsHistoryAndPostsManualEvent() throws IOException {
        Path world = startWorld();
        // The numeric argument 40 is above the 30-day age of every file, so nothing is deleted.
        has(TestHost.run("/clearcache 40", "Folders"), "Cleanup finished: 0 files deleted");
        assertTrue(Files.exists(world.resolve("tmp/old.tmp")));
        // The no-op clean above also posts a MANUAL event, so EVENTS is cleared to leave exactly
        // the next clean's event.
        TestHost.EVENTS.clear();
        String out = TestHost.run("/clearcache", "Folders");
        // 11,534,336 + 4,096 + 2,048 = 11,540,480 bytes, about 11.006 MB, printed as 11.01 MB.
        has(out, "Cleanup finished: 3 files deleted", "Freed: 11.01 MB", "Cache size: 11.0 MB → 0.0 MB", "Skipped: 0", "Folders: cache, tmp");
        assertTrue(out.matches("(?s).*Time: \\d+ ms.*"), out);
        for (String f : List.of("DIM-1/cache/big.cache", "tmp/old.tmp", "cache/old.cache")) assertFalse(Files.exists(world.resolve(f)), f);
        for (String f : List.of("level.dat", "region/r.0.0.mca", "deep/old.mcc")) assertTrue(Files.exists(world.resolve(f)), f);
        // Only one archive exists, holding big.cache at its full 11 MiB together with a manifest.
        try (Stream<Path> zips = Files.list(world.resolve("cache_backup"))) {
            List<Path> backups = zips.filter(p -> p.getFileName().toString().matches("backup-.*\\.zip")).toList();
            assertEquals(1, backups.size());
            try (ZipFile zip = new ZipFile(backups.get(0).toFile())) {
                assertEquals(11 * 1024 * 1024, zip.getEntry("DIM-1/cache/big.cache").getSize());
                assertTrue(zip.getEntry("manifest.json") != null);
            }
        }
        has(TestHost.run("/clearcache history", "history"), "1. ", " | 3 | 11.01 MB | ", "ms | MANUAL");
        assertEquals(1, TestHost.EVENTS.size());
        CacheCleanerEvent event = TestHost.EVENTS.get(0);
        assertEquals(CacheCleanerEvent.Type.MANUAL, event.getType());
        assertEquals(3, event.getFilesDeleted());
        assertEquals(11 * 1024 * 1024 + 4096 + 2048, event.getBytesFreed());
    }

    @Test
    void deepCleanAloneRemovesDeepExtensions() {
        Path world = startWorld();
        // The plain clean leaves the .mcc; the deep clean then removes just that 300 B file from
        // the deep folder.
        has(TestHost.run("/clearcache", "Folders"), "3 files deleted");
        assertTrue(Files.exists(world.resolve("deep/old.mcc")));
        has(TestHost.run("/clearcache deep", "Folders"), "Deep cleanup finished", "Freed: 300 B", "Folders: deep");
        assertFalse(Files.exists(world.resolve("deep/old.mcc")));
    }

    @Test
    void smartCleanTakesOnlyHighScoresAndSmartDeepAddsDeepExtensions() {
        Path world = startWorld();
        TestHost.file(world, "tmp/old.neoforge-tmp", 500, 30);
        // Smart clean takes the three fixture files but skips the deep-only .neoforge-tmp, which
        // smart deep then removes on its own.
        has(TestHost.run("/clearcache smart", "Smart clean:"), "Smart clean: 3 files deleted, 11.01 MB freed");
        assertFalse(Files.exists(world.resolve("DIM-1/cache/big.cache")));
        assertTrue(Files.exists(world.resolve("tmp/old.neoforge-tmp")));
        has(TestHost.run("/clearcache smart deep", "Smart clean:"), "Smart clean: 1 files deleted, 500 B freed");
        assertFalse(Files.exists(world.resolve("tmp/old.neoforge-tmp")));
        assertTrue(Files.exists(world.resolve("deep/old.mcc")), "REVIEW candidates stay out of smart cleanup");
    }

    @Test
    void previewsDeleteNothingAndAreBlockedByLock() {
        Path world = startWorld();
        // Each row reads subcommand, expected mode, deep flag, scanned and selected counts; words
        // are accepted in either order, and smart deep selects 3 of 4 because the REVIEW .mcc is
        // not taken.
        String[][] cases = {
                {"dry-run", "STANDARD", "false", "3", "3"}, {"preview", "STANDARD", "false", "3", "3"},
                {"preview smart", "SMART", "false", "3", "3"}, {"preview deep", "STANDARD", "true", "4", "4"},
                {"deep dry-run", "STANDARD", "true", "4", "4"}, {"smart dry-run", "SMART", "false", "3", "3"},
                {"smart preview", "SMART", "false", "3", "3"}, {"smart deep dry-run", "SMART", "true", "4", "3"}};
        for (String[] c : cases) {
            String out = TestHost.run("/clearcache " + c[0], "By namespace:");
            // Every preview reports the same single 11 MB backup file and groups the nether file
            // by dimension.
            has(out, "Cleanup preview (nothing deleted)", "Mode: " + c[1] + ", deep: " + c[2], "Scanned candidates: " + c[3],
                    "Selected for cleanup: " + c[4], "Backup: 1 files, 11.00 MB", "Scan budget reached: false",
                    "minecraft:the_nether: 11.00 MB");
        }
        // After all eight previews every candidate is still on disk.
        for (String f : List.of("DIM-1/cache/big.cache", "tmp/old.tmp", "cache/old.cache", "deep/old.mcc")) assertTrue(Files.exists(world.resolve(f)), f);
        try (MaintenanceLockManager.Handle lock = CacheCleanerAPI.acquireMaintenanceLock("testmod", "backup running")) {
            // While a lock is held the preview reports it as blocked and scans nothing.
            has(TestHost.run("/clearcache preview", "Blocked:"), "Blocked: maintenance lock: testmod: backup running", "Scanned candidates: 0");
        }
    }

    @Test
    void scanListAndInspect() throws Exception {
        Path world = startWorld();
        // Six scanned files are level.dat, the region file, the three candidates and the .mcc,
        // which adds nothing to review outside deep mode.
        has(TestHost.run("/clearcache scan", "Found"), "Found 3 candidates (safe 11.01 MB, review 0 B) in 6 scanned files");
        has(TestHost.run("/clearcache list", "3. "), "Cleanup candidates (3):", "1. DIM-1/cache/big.cache — 11.00 MB, SAFE, safety 100",
                "2. cache/old.cache — 4.00 KB, SAFE", "3. tmp/old.tmp — 2.00 KB, PROBABLY_SAFE, safety 85");
        // inspect uses the same 1-based numbering as list.
        has(TestHost.run("/clearcache inspect 1", "#1"), "#1 DIM-1/cache/big.cache — size 11.00 MB, level SAFE", "reason: configured cache extension; age=30d");
        has(TestHost.run("/clearcache inspect", "Usage"), "Usage: /clearcache inspect <index>");
        has(TestHost.run("/clearcache inspect 99", "Invalid"), "Invalid candidate index");
        // A folder that cannot be opened does not stop the scan from reporting a result.
        Path unopenable = TestHost.unopenable(world.resolve("mods-data"));
        try {
            has(TestHost.run("/clearcache scan", "\n"), "Found ");
        } finally {
            TestHost.removeUnopenable(unopenable);
        }
    }

    @Test
    void reportDimensionsModsAndDashboard() {
        startWorld();
        // The overworld's 6.00 KB is cache/old.cache (4 KB) plus tmp/old.tmp (2 KB).
        has(TestHost.run("/clearcache report", "By namespace:"), "Cache report", "Candidates: 3", "Reclaimable: 11.01 MB",
                "DIM-1: 11.00 MB", "tmp: 2.00 KB", "minecraft:overworld: 6.00 KB");
        has(TestHost.run("/clearcache dimensions", "overworld"), "Dimensions (2):",
                "• minecraft:the_nether — 1 file(s), 11.00 MB", "• minecraft:overworld — 2 file(s), 6.00 KB, smart 6.00 KB, players 0");
        has(TestHost.run("/clearcache mods", "Mods"), "Mods (2):", "• cache/unknown — 2 file(s), 6.00 KB reclaimable");
        has(TestHost.run("/clearcache dashboard", "[Smart clean] runs"), "Cache Cleaner dashboard", "Activity: EMPTY, players: 0",
                "Maintenance lock: none", "Scanned 6 files, 3 candidates, 11.01 MB reclaimable", "Smart reclaimable: 11.01 MB",
                "[Clean] runs /clearcache\n", "[Preview] runs /clearcache preview smart", "[Smart clean] runs /clearcache smart");
    }

    @Test
    void statusHistoryAndSchedule() {
        startWorld();
        // The interval argument is limited to 1 through 1440 minutes, and values outside are
        // refused by the argument parser with its standard messages.
        has(TestHost.run("/clearcache schedule 15", "set"), "Cleanup interval set to 15 min");
        has(TestHost.run("/clearcache schedule", "interval"), "Cleanup interval: 15 min");
        has(TestHost.run("/clearcache schedule 0", "Integer"), "Integer must not be less than 1, found 0");
        has(TestHost.run("/clearcache schedule 1441", "Integer"), "Integer must not be more than 1440");
        TestHost.run("/clearcache smart", "Smart clean:");
        // A smart clean is recorded in history as SMART_MANUAL.
        has(TestHost.run("/clearcache history", "history"), " | 3 | 11.01 MB | ", "SMART_MANUAL");
        has(TestHost.run("/clearcache status", "[Deep clean] runs"), "Cache Cleaner status", "Version: 1.2.1", "Cache size: 0 B",
                "Cleanup interval: 15 min", "Active locks: 0", "[Deep clean] runs /clearcache deep");
    }

    @Test
    void backupsAndRestore() throws IOException {
        Path world = startWorld();
        Path big = world.resolve("DIM-1/cache/big.cache");
        // Kept outside the world so the restored file can be compared byte for byte.
        Path original = Files.copy(big, dir.resolve("original"));
        has(TestHost.run("/clearcache backups", "Backups"), "Backups (0):");
        TestHost.run("/clearcache", "Folders");
        String out = TestHost.run("/clearcache backups", "Backups");
        assertTrue(out.matches("(?s).*Backups \\(1\\):\\s*1\\. backup-\\d{8}-\\d{6}\\.zip \\(.*"), out);
        // A dry-run only reports; big.cache is still missing afterwards.
        has(TestHost.run("/clearcache restore 1 dry-run", "restore"), "restore preview: 1 file(s), 11.00 MB");
        assertFalse(Files.exists(big));
        has(TestHost.run("/clearcache restore 1", "restore"), "restore completed: 1 file(s), 11.00 MB");
        // Files.mismatch returns -1 when the two files are identical.
        assertEquals(-1, Files.mismatch(original, big));
        has(TestHost.run("/clearcache restore", "Usage"), "Usage: /clearcache restore <index> [dry-run]");
        has(TestHost.run("/clearcache restore 9", "invalid"), "invalid backup");
    }

    @Test
    void providersContextLocksAndDiagnostics() {
        startWorld();
        // With one player online, context reports ACTIVE and counts the player in the overworld.
        TestHost.run("join", "joined");
        CacheCleanerAPI.registerCacheProvider("testmod", "shaders", Path.of("testmod/shaders"), SafetyLevel.SAFE);
        try (MaintenanceLockManager.Handle lock = CacheCleanerAPI.acquireMaintenanceLock("testmod", "world edit")) {
            has(TestHost.run("/clearcache providers", "providers"), "testmod: shaders, path testmod/shaders, safety SAFE", "Active maintenance locks: 1");
            has(TestHost.run("/clearcache context", "Gameplay"), "Activity: ACTIVE", "Players online: 1", "Players by dimension:", "minecraft:overworld: 1");
            has(TestHost.run("/clearcache locks", "locks"), "Maintenance locks: 1", "• testmod — world edit [" + lock.id() + "]");
            has(TestHost.run("/clearcache diagnostics", "Active locks"), "Cache Cleaner diagnostics", "Version: 1.2.1", "Profile: LARGE_MODPACK",
                    "Spark: AVAILABLE", "Players: 1", "Active locks: 1");
        } finally {
            CacheCleanerAPI.unregisterCacheProvider("testmod", "shaders");
        }
        // Once the lock handle is closed and the provider removed, the lock list is empty.
        has(TestHost.run("/clearcache locks", "locks"), "Maintenance locks: 0", "No active locks");
    }

    @Test
    void menuOpensTheControlCenterForPlayersOnlyAndPermissionLevelTwoIsRequired() {
        startWorld();
        // From the console the menu is refused, since it needs a player.
        has(TestHost.run("/clearcache menu", "menu"), "Only a player can open the menu");
        TestHost.run("join 1", "joined");
        // A level-1 player does not see the command at all, so the dispatcher reports it as
        // unknown.
        has(TestHost.run("/clearcache scan", "command"), "Unknown or incomplete command");
        TestHost.run("leave", "left");
        TestHost.run("join 2", "joined");
        has(TestHost.run("/clearcache menu", "Opening"), "Opening Cache Cleaner...");
        // Ticks until the client screen shows the control center title and its Overview section.
        TestHost.tickUntil(() -> TestHost.screenText().contains("SMART MAINTENANCE CENTER") && TestHost.screenText().contains("Overview"));
    }
}
