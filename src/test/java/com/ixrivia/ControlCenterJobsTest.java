/*
 * Drives the client control center the way a player would: each test starts a host server over a
 * world in a temporary folder, joins, opens the screen with F8 and waits for the server's first
 * refresh. It then clicks screen coordinates, waits for a notice text, and checks the rendered
 * texts, the world files or the config. The helpers all read the shared TestHost screen state, and
 * click waits until both the maintenance coordinator and the system cache scanner are idle before
 * each click. Some tests swap the JVM's os.name, user.home and java.io.tmpdir to fake a
 * Windows-like home, and restore puts the properties, config values, local profile and local files
 * back after every test.
 */
package com.ixrivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrivia.api.CacheCleanerAPI;
import com.ixrivia.client.CacheProfile;
import com.ixrivia.client.CacheRecommendationEngine;
import com.ixrivia.client.SystemCacheManager;
import com.ixrivia.maintenance.MaintenanceCoordinator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client control center (F8 / menu), its tabs and actions, as a player clicks them. */
class ControlCenterJobsTest {
    /**
     * Properties that windowsHome overrides; saved holds their values in the same order, index by
     * index.
     */
    private static final String[] PROPS = {"os.name", "user.home", "java.io.tmpdir"};
    /**
     * Local profile file written by the profile button; restore deletes it and HISTORY so no later
     * test reads them.
     */
    private static final Path PROFILE = Path.of("config/cachecleaner/local-profile.txt");
    private static final Path HISTORY = Path.of("config/cachecleaner/system-cache-history.csv");
    /**
     * Read when JUnit creates the test instance, by default once per test method, so each test
     * restores the values it started with.
     */
    private final String[] saved = {System.getProperty(PROPS[0]), System.getProperty(PROPS[1]), System.getProperty(PROPS[2])};

    /**
     * JUnit gives each test a new empty folder, in which start builds the world and windowsHome
     * builds the fake home.
     */
    @TempDir
    Path dir;

    @AfterEach
    void restore() throws IOException {
        // Undoes windowsHome first, so the scan below runs against the real system properties.
        for (int i = 0; i < PROPS.length; i++) System.setProperty(PROPS[i], saved[i]);
        // Starts one more system scan with a callback that ignores its snapshot, and waits for it
        // to end before the host stops.
        SystemCacheManager.scanAsync(snapshot -> { });
        TestHost.tickUntil(() -> !SystemCacheManager.isRunning());
        TestHost.stop();
        // Releases the named lock that systemButtonsEachGiveTheirNotice takes.
        CacheCleanerAPI.releaseMaintenanceLock("gui-test");
        // Resets each setting the settings test toggles; the interval is also saved because that
        // test reads it back from the toml file.
        CacheConfig.ENABLE_AUTO_CLEAN.set(true);
        CacheConfig.ADAPTIVE_MODE.set(true);
        CacheConfig.ENABLE_BACKUP.set(true);
        CacheConfig.SCHEDULE_INTERVAL_MINUTES.set(60);
        // After this the profile is cycled until SAFE, which the settings test shows is reached
        // within four steps: BALANCED, AGGRESSIVE, CUSTOM, SAFE.
        CacheConfig.SCHEDULE_INTERVAL_MINUTES.save();
        while (SystemCacheManager.profile() != CacheProfile.SAFE) SystemCacheManager.cycleProfile();
        Files.deleteIfExists(PROFILE);
        Files.deleteIfExists(HISTORY);
        // windowsHome writes cache/mc.bin and cache/mc2.bin relative to the working directory
        // rather than the temp folder, so that tree is deleted here.
        TestHost.deleteTree(Path.of("cache"));
    }

    /**
     * join is the host command that adds the player, for example "join 0" in the permission test;
     * the world path is returned for file checks.
     */
    private Path start(String join) {
        Path world = TestHost.world(dir);
        TestHost.start(world);
        TestHost.run(join, "joined");
        open("key F8");
        return world;
    }

    /** Opens the screen and waits until the server's answer to its refresh is shown. */
    private static void open(String line) {
        TestHost.LAUNCHER.run(line);
        // Waits for the screen to appear, gives the launcher one extra tick, then waits until the
        // coordinator is idle and the text shows the default world's three candidates.
        TestHost.tickUntil(() -> !TestHost.screen().isEmpty());
        TestHost.LAUNCHER.tick();
        TestHost.tickUntil(() -> !MaintenanceCoordinator.isBusy() && TestHost.screenText().contains("Candidates 3"));
    }

    private static void click(int x, int y, String expected) {
        // Both background jobs must be idle before the click, and the wait ends on the first
        // screen text containing expected; an empty expected ends it at once, since every string
        // contains "", and the caller checks the result itself.
        TestHost.tickUntil(() -> !MaintenanceCoordinator.isBusy() && !SystemCacheManager.isRunning());
        TestHost.LAUNCHER.run("click " + x + " " + y);
        TestHost.tickUntil(() -> TestHost.screenText().contains(expected));
    }

    private static String row(int y) {
        // Joins the texts on one row in the order the screen lists them; tests compare it with
        // assertEquals, so any extra text on that row changes the result.
        return TestHost.screen().stream().filter(t -> t.y() == y).map(t -> t.text()).collect(Collectors.joining(" "));
    }

    /** The inspector's selected source: the name on its detail card. */
    private static String selected() {
        // orElseThrow fails the test with NoSuchElementException when no text sits at that spot.
        return TestHost.screen().stream().filter(t -> t.x() == 60 && t.y() == 243).findFirst().orElseThrow().text();
    }

    /**
     * Builds a fake Windows home under the temp folder, points the JVM at it and returns its
     * AppData/Local folder for file checks.
     */
    private Path windowsHome() {
        Path home = dir.resolve("home");
        Path local = home.resolve("AppData/Local");
        // Sizes are picked so notices can be traced; 1 / 24.0 uses a double because 1 / 24 would
        // be 0, and 4 << 20 is 4,194,304 bytes.
        TestHost.file(local, "D3DSCache/a.bin", 40_000, 30);
        TestHost.file(local, "D3DSCache/h.bin", 10_000, 1 / 24.0);
        TestHost.file(local, "NVIDIA/DXCache/fresh.bin", 4 << 20, 0);
        for (int i = 0; i < 5; i++) TestHost.file(local, "AMD/GLCache/f" + i + ".bin", 1000, 30);
        TestHost.file(home, "Temp/old.tmp", 1000, 400);
        // Path.of("") resolves against the working directory; the Minecraft cache cleanup later
        // removes cache/mc2.bin from there.
        TestHost.file(Path.of(""), "cache/mc.bin", 20_000, 30);
        TestHost.file(Path.of(""), "cache/mc2.bin", 3000, 1 / 24.0);
        // With this os.name the local storage tab shows Windows sources instead of "Not supported
        // on this system".
        System.setProperty("os.name", "Windows 11");
        System.setProperty("user.home", home.toString());
        System.setProperty("java.io.tmpdir", home.resolve("Temp").toString());
        return local;
    }

    @Test
    void f8AndMenuOpenTheScreenAndEveryTabRendersFromTheState() {
        start("join");
        // Only the format of MSPT, TPS and CPU is checked, because the numbers vary from run to
        // run.
        assertTrue(Pattern.compile("AVAILABLE • OK[\\s\\S]*MSPT \\d+\\.\\d • TPS \\d+\\.\\d • CPU \\d+%").matcher(TestHost.screenText()).find());
        // Each entry pairs a tab's heading with a text from its content, in the order of the tab
        // grid, five tabs per row.
        String[][] tabs = {{"Server health at a glance", "Safe 11.0 MB • Review 0.0 B • Smart 11.0 MB"}, {"Cache per mod", "cache/unknown"},
            {"Cache per dimension", "minecraft:the_nether"}, {"Automatic maintenance options", "Cleanup interval"},
            {"What the cleaner never touches", "Maintenance lock"}, {"Backups made before cleanup", "No backups yet"},
            {"Server tools and diagnostics", "No active locks"}, {"Caches on this computer", "Health"},
            {"Look at each local cache source", "Rescan"}, {"Local cache and performance trends", "Average performance"}};
        for (int i = 0; i < tabs.length; i++) {
            // Tab i sits in column i % 5 and row i / 5; for i = 7 that gives x = 149 + 215 × 2 =
            // 579 and y = 99 + 42 × 1 = 141, the storage tab clicked in the storage test.
            TestHost.LAUNCHER.run("click " + (149 + 215 * (i % 5)) + " " + (99 + 42 * (i / 5)));
            // There is no wait between click and read, so each tab must render from the state
            // already received.
            String text = TestHost.screenText();
            assertTrue(text.contains(tabs[i][0]) && text.contains(tabs[i][1]), text);
        }
        TestHost.LAUNCHER.run("close");
        assertTrue(TestHost.screen().isEmpty());
        // Opening through the command also prints a chat line, checked below.
        open("/clearcache menu");
        assertTrue(TestHost.output().contains("Opening Cache Cleaner..."));
    }

    @Test
    void overviewActionsShowTheServersResult() {
        Path world = start("join");
        // Preview and scan count the default world's three candidates, 11,534,336 + 2,048 + 4,096
        // = 11,540,480 bytes shown as 11.01 MB, and leave the files in place; smart clean deletes
        // them.
        click(350, 616, "Preview: 3 files, 11.01 MB can be freed");
        click(520, 616, "Scanned 5 files, 3 candidates, safe 11.01 MB, review 0 B");
        assertTrue(Files.exists(world.resolve("DIM-1/cache/big.cache")));
        click(150, 616, "Smart clean: 3 files deleted, 11.01 MB freed");
        assertFalse(Files.exists(world.resolve("DIM-1/cache/big.cache")));
        // A new temp file added after the clean must be picked up by the refresh button as the
        // only candidate.
        TestHost.file(world, "tmp/new.tmp", 100, 30);
        click(670, 616, "Candidates 1");
    }

    @Test
    void settingsChangeTheConfigAndComeBackInTheState() throws IOException {
        start("join");
        Path toml = Path.of("config/cachecleaner-common.toml");
        click(794, 99, "Automatic maintenance options");
        // Each toggle is checked three ways: the notice, the label on its row, and the value in
        // CacheConfig or in the toml file.
        assertEquals("Auto cleanup ON", row(203));
        click(1056, 208, "Auto cleanup disabled");
        assertEquals("Auto cleanup OFF", row(203));
        assertFalse(CacheConfig.ENABLE_AUTO_CLEAN.get());
        assertTrue(Files.readString(toml).contains("enableAutoClean = false"));
        click(1056, 262, "Adaptive mode disabled");
        assertEquals("Adaptive mode OFF", row(257));
        click(1056, 316, "Backups disabled");
        assertEquals("Backup before cleanup OFF", row(311));
        assertTrue(Files.readString(toml).contains("adaptiveMode = false") && Files.readString(toml).contains("enableBackup = false"));
        click(1056, 208, "Auto cleanup enabled");
        assertEquals("Auto cleanup ON", row(203));
        // The two interval buttons step by 5 minutes: 60 down to 55, then back up to 60.
        click(121, 616, "Cleanup interval: 55 min");
        assertTrue(row(362).contains(" 55 ") && Files.readString(toml).contains("scheduleIntervalMinutes = 55"));
        click(283, 616, "Cleanup interval: 60 min");
        assertEquals(60, CacheConfig.SCHEDULE_INTERVAL_MINUTES.get());
        // Each click moves to the next profile in this order and writes only its name to the
        // profile file; four clicks end back on SAFE.
        for (String profile : new String[] {"BALANCED", "AGGRESSIVE", "CUSTOM", "SAFE"}) {
            click(878, 435, "Local profile: " + profile);
            assertEquals(profile, Files.readString(PROFILE));
        }
    }

    @Test
    void restoreLatestGoesThroughItsDialog() throws IOException {
        Path world = start("join");
        Path big = world.resolve("DIM-1/cache/big.cache");
        click(149, 141, "No backups yet");
        click(140, 616, "Restore the latest backup?");
        // With no backup yet, confirming the dialog reports that none was found.
        click(430, 416, "No backups found");
        // A console cleanup deletes big.cache, after which the backup list shows one entry.
        TestHost.run("/clearcache", "Folders");
        assertFalse(Files.exists(big));
        click(321, 616, "#1");
        click(140, 616, "Restore the latest backup?");
        assertTrue(TestHost.screenText().contains("backup-"));
        click(430, 416, "Latest backup restored");
        // The restored file has its original size, 11 × 1024 × 1024 = 11,534,336 bytes.
        assertEquals(11 * 1024 * 1024, Files.size(big));
    }

    @Test
    void systemButtonsEachGiveTheirNotice() {
        start("join");
        click(364, 141, "Server tools and diagnostics");
        assertTrue(TestHost.screenText().contains("Cache scanner"));
        // The expected notices follow from the default world: three candidates totalling 11.01 MB,
        // one player online and no history or locks yet.
        click(121, 560, "Report: 3 candidates, 11.01 MB reclaimable");
        click(283, 560, "No cleanup history (0 entries)");
        click(445, 560, "Activity: ACTIVE, players: 1, idle: ");
        click(607, 560, "No maintenance locks (0)");
        click(769, 560, "Cache providers: " + CacheCleanerAPI.providers().size());
        click(946, 560, "Spark: AVAILABLE (OK");
        click(121, 616, "3 candidates, 11.01 MB reclaimable, activity: ACTIVE, players: 1");
        // The candidates come with size and smart score, here in falling order of score.
        click(283, 616, "3 candidates: big.cache (11.00 MB, smart 100); old.cache (4.00 KB, smart 97); old.tmp (2.00 KB, smart 86)");
        // A lock taken through the API while the screen is open shows in both lock views; restore
        // releases it by name.
        assertTrue(CacheCleanerAPI.acquireNamedMaintenanceLock("gui-test", "tester", "gui"));
        click(445, 616, "tester: gui");
        click(607, 560, "Active maintenance locks: 1");
    }

    @Test
    void storageAndInspectorCleanLocalCachesOnAWindowsLikeHome() {
        Path world = start("join");
        // Before windowsHome changes os.name, the storage tab reports no support.
        click(579, 141, "Not supported on this system");
        Path local = windowsHome();
        // The figure matches 40,000 + 5 × 1,000 + 20,000 = 65,000 bytes, 63.5 KB at 1,024 bytes
        // per KB, without the younger files or Temp/old.tmp.
        click(131, 616, "Scan done: 63.5 KB reclaimable of ");
        // The first recommendation counts only a.bin's 40,000 bytes, not the younger h.bin or
        // fresh.bin.
        CacheRecommendationEngine.Recommendation first = CacheRecommendationEngine.analyze(SystemCacheManager.snapshot()).get(0);
        assertEquals("GPU cache can be cleaned", first.title());
        assertEquals(40_000, first.reclaimableBytes());

        click(794, 141, "Page 1 of 2");
        assertEquals("DirectX Shader Cache", selected());
        String[] firsts = {"NVIDIA DXCache", "AMD GLCache", "User Temp", "DirectX Shader Cache"};
        // Sort buttons along y 210; after each sort the detail card must show the given source.
        int[] sorts = {445, 714, 983, 176};
        for (int i = 0; i < 4; i++) {
            click(sorts[i], 210, "");
            assertEquals(firsts[i], selected());
        }
        click(313, 560, "Page 2 of 2");
        assertEquals("NVIDIA DXCache", selected());
        click(131, 560, "Page 1 of 2");
        // Clicking a list row selects that source for the detail card.
        click(500, 459, "");
        assertEquals("AMD GLCache", selected());
        // 5 × 1,000 = 5,000 bytes, shown as 4.9 KB.
        click(474, 616, "Freed 4.9 KB from the selected source (5 files)");
        assertFalse(Files.exists(local.resolve("AMD/GLCache/f0.bin")));
        click(313, 560, "Page 2 of 2");
        click(500, 429, "");
        assertEquals("User Temp", selected());
        // The review-only source and the folder button both end with just a notice.
        click(474, 616, "This source is review only");
        click(696, 616, "Could not open the folder");

        click(579, 141, "Local storage");
        // Clean-all frees 40,000 + 20,000 = 60,000 bytes (58.6 KB), a.bin and mc.bin, while h.bin
        // and mc2.bin stay.
        click(323, 616, "Freed 58.6 KB (2 files)");
        assertTrue(Files.exists(local.resolve("D3DSCache/h.bin")) && Files.exists(Path.of("cache/mc2.bin")));
        // GPU and Minecraft cleanups go through a confirm dialog and also take the younger files:
        // h.bin at 10,000 bytes (9.8 KB) and mc2.bin at 3,000 bytes (2.9 KB), while fresh.bin
        // stays.
        click(517, 616, "Clean GPU shader cache?");
        click(380, 416, "Freed 9.8 KB (1 files)");
        assertFalse(Files.exists(local.resolve("D3DSCache/h.bin")));
        assertTrue(Files.exists(local.resolve("NVIDIA/DXCache/fresh.bin")) && Files.exists(Path.of("cache/mc2.bin")));
        click(717, 616, "Clean Minecraft cache?");
        click(380, 416, "Freed 2.9 KB (1 files)");
        assertFalse(Files.exists(Path.of("cache/mc2.bin")));
        // This button is checked only on the server world: the wait ends once cache/old.cache is
        // gone.
        click(924, 616, "");
        TestHost.tickUntil(() -> !Files.exists(world.resolve("cache/old.cache")));
    }

    @Test
    void historyTabShowsLocalSamplesAndPerformanceAverages() throws IOException {
        Files.createDirectories(HISTORY.getParent());
        // Seeds one sample dated two days back with 0 in its second field; the scan below adds the
        // second sample.
        Files.writeString(HISTORY, System.currentTimeMillis() - 2 * TestHost.DAY_MS + ",0\n");
        windowsHome();
        start("join");
        click(1009, 141, "Local cache and performance trends");
        click(131, 616, "Scan done: ");
        // Pulls the value and unit after " of " on the row at y 660, the scanned total.
        String total = row(660).replaceAll(".* of (\\S+ \\S+).*", "$1");
        String text = TestHost.screenText();
        // Seven-day growth must equal that total, which matches a seeded sample of 0.
        assertTrue(text.contains("Growth (7 days)\n" + total + "\nSamples\n2\nSession time\n"), text);
        assertTrue(Pattern.compile("Average performance\nMSPT \\d+\\.\\d • TPS \\d+\\.\\d\nAverage CPU\n\\d+\\.\\d%").matcher(text).find(), text);
    }

    @Test
    void serverRefusesPlayersWithoutPermissionAndUnknownActions() {
        // "join 0" adds a player whose clean request the server refuses, so big.cache stays.
        Path world = start("join 0");
        click(150, 616, "You need operator permission");
        assertTrue(Files.exists(world.resolve("DIM-1/cache/big.cache")));
        // Rejoins as a normal player and reopens the screen before sending an action name the
        // server does not know.
        TestHost.run("leave", "left");
        TestHost.run("join", "joined");
        open("key F8");
        CacheCleanerNetwork.sendRequest("NOPE");
        TestHost.tickUntil(() -> TestHost.screenText().contains("Unknown action: NOPE"));
    }
}
