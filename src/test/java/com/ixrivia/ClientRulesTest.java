/*
 * Covers the client-side logic: StatePayload and ActionPayload codecs, the guard in sendRequest,
 * SystemCacheManager's scan and clean of OS cache folders, PerformanceHistory's averages and
 * correlation, and the ordering of CacheRecommendationEngine's advice. Most tests call these
 * classes directly, while the request test and the GPU clean need a running TestHost and ticks
 * because their effects appear on later ticks. System properties changed to imitate Windows are
 * put back in a finally block.
 */
package com.ixrivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrivia.CacheCleanerNetwork.ActionPayload;
import com.ixrivia.CacheCleanerNetwork.DimensionRow;
import com.ixrivia.CacheCleanerNetwork.ModRow;
import com.ixrivia.CacheCleanerNetwork.StatePayload;
import com.ixrivia.client.CacheRecommendationEngine;
import com.ixrivia.client.PerformanceHistory;
import com.ixrivia.client.SystemCacheManager;
import com.ixrivia.client.SystemCacheManager.Scope;
import com.ixrivia.client.SystemCacheManager.Source;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import net.minecraft.network.RegistryFriendlyByteBuf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Payload codecs, the action guard, local system cache scan and clean, performance history, recommendations. */
class ClientRulesTest {
    @TempDir
    Path dir;

    /**
     * Always ten rows, more than the state codec keeps.
     */
    private static <T> List<T> rows(java.util.function.IntFunction<T> row) {
        return IntStream.range(0, 10).mapToObj(row).toList();
    }

    @Test
    void payloadsRoundTripThroughTheirCodecs() {
        StatePayload state = new StatePayload("1.2.1", "AVAILABLE", "OK", 12.5, 19.75, 42.0, 123_456_789_012L, 3, "IDLE", 300_000L,
                true, "tester: testing", 9_999_999_999L, 77, 1L << 40, 5L, 6L, 1440, true, false, true,
                rows(i -> new ModRow("mod" + i, i * 1000L, -1L, 100)), rows(i -> new DimensionRow("dim" + i, i, 1L << 33, 7L, 2)),
                rows(i -> "backup-" + i + ".zip"), true, "cachecleaner.gui.scan_result", rows(i -> "arg" + i));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        StatePayload.STREAM_CODEC.encode(buf, state);
        // The expected payload equals the sent one except that every list is cut to its first
        // eight entries.
        StatePayload expected = new StatePayload("1.2.1", "AVAILABLE", "OK", 12.5, 19.75, 42.0, 123_456_789_012L, 3, "IDLE", 300_000L,
                true, "tester: testing", 9_999_999_999L, 77, 1L << 40, 5L, 6L, 1440, true, false, true,
                state.mods().subList(0, 8), state.dimensions().subList(0, 8), state.backups().subList(0, 8), true,
                "cachecleaner.gui.scan_result", state.messageArgs().subList(0, 8));
        assertEquals(expected, StatePayload.STREAM_CODEC.decode(buf));
        // A 64-character action round-trips, and 65 characters are refused already at encode time.
        ActionPayload.STREAM_CODEC.encode(buf, new ActionPayload("x".repeat(64)));
        assertEquals("x".repeat(64), ActionPayload.STREAM_CODEC.decode(buf).action());
        assertThrows(IllegalArgumentException.class, () -> ActionPayload.STREAM_CODEC.encode(buf, new ActionPayload("x".repeat(65))));
    }

    @Test
    void sendRequestDropsBlankAndOverlongActions() {
        TestHost.start(TestHost.world(dir));
        try {
            // A joined player is needed to send requests from.
            TestHost.run("join", "Dev joined");
            CacheCleanerNetwork.sendRequest(" ");
            // "TOGGLE_BACKUP" plus 52 spaces is 13 + 52 = 65 characters, one over the limit, so
            // this request is dropped like the blank one, and backup stays on after 300 ticks.
            CacheCleanerNetwork.sendRequest("TOGGLE_BACKUP" + " ".repeat(52));
            TestHost.ticks(300);
            assertTrue(CacheConfig.ENABLE_BACKUP.get());
            CacheCleanerNetwork.sendRequest("TOGGLE_BACKUP");
            // A well-formed request does reach the server and turns backup off.
            TestHost.tickUntil(() -> !CacheConfig.ENABLE_BACKUP.get());
        } finally {
            // The toggle persists the setting, so it is switched back and saved for later tests.
            CacheConfig.ENABLE_BACKUP.set(true);
            CacheConfig.ENABLE_BACKUP.save();
            TestHost.stop();
        }
    }

    @Test
    void systemCachesOnWindowsLikeFolders() throws Exception {
        // Captured before any change so the finally block can restore all three properties.
        Map<String, String> saved = Map.of("os.name", System.getProperty("os.name"), "user.home", System.getProperty("user.home"),
                "java.io.tmpdir", System.getProperty("java.io.tmpdir"));
        // GPU cache fixtures: 1000 B at 2 days, 500 B at half a day, 30 B just written, and a 100
        // B lock file at 2 days.
        TestHost.file(dir, "home/AppData/Local/D3DSCache/old.bin", 1000, 2);
        TestHost.file(dir, "home/AppData/Local/D3DSCache/half-day.bin", 500, 0.5);
        TestHost.file(dir, "home/AppData/Local/D3DSCache/fresh.bin", 30, 0);
        TestHost.file(dir, "home/AppData/Local/D3DSCache/old.lock", 100, 2);
        TestHost.file(dir, "temp/t.tmp", 50, 30);
        try {
            // OS detection reads os.name at scan time, so switching it to Linux makes the scan
            // unsupported.
            System.setProperty("os.name", "Linux");
            assertFalse(SystemCacheManager.scan().supported());
            System.setProperty("os.name", "Windows 11");
            System.setProperty("user.home", dir.resolve("home").toString());
            System.setProperty("java.io.tmpdir", dir.resolve("temp").toString());
            SystemCacheManager.Snapshot snapshot = SystemCacheManager.scan();
            assertTrue(snapshot.supported());
            Source gpu = snapshot.sources().stream().filter(s -> s.id().equals("directx")).findFirst().orElseThrow();
            // 1000 + 500 + 30 + 100 = 1630 bytes in 4 files, of which only the 2-day old.bin (1000
            // B, 1 file) counts as reclaimable.
            assertEquals(Scope.GPU + " 1630 4 1000 1", gpu.scope() + " " + gpu.bytes() + " " + gpu.files() + " " + gpu.reclaimableBytes() + " " + gpu.reclaimableFiles());
            Source temp = snapshot.sources().stream().filter(s -> s.id().equals("windows-temp")).findFirst().orElseThrow();
            // The temp file is counted in size but not as reclaimable, despite its 30 days.
            assertEquals(Scope.TEMP + " 50 0", temp.scope() + " " + temp.bytes() + " " + temp.reclaimableBytes());
            TestHost.start(Files.createDirectories(dir.resolve("world")));
            AtomicReference<SystemCacheManager.CleanupResult> result = new AtomicReference<>();
            // The result arrives through the callback, so the test ticks the host until it is set.
            SystemCacheManager.cleanGpuAsync(result::set);
            TestHost.tickUntil(() -> result.get() != null);
            // The clean deletes old.bin and also half-day.bin, 1000 + 500 = 1500 bytes, while
            // fresh.bin and the lock file stay.
            assertEquals("2 1500", result.get().filesDeleted() + " " + result.get().bytesFreed());
            try (var left = Files.list(dir.resolve("home/AppData/Local/D3DSCache"))) {
                assertEquals(List.of("fresh.bin", "old.lock"), left.map(p -> p.getFileName().toString()).sorted().toList());
            }
            assertTrue(Files.exists(dir.resolve("temp/t.tmp")));
            // A temp folder that cannot be opened still appears as a source instead of dropping
            // out of the scan.
            Path unopenable = TestHost.unopenable(dir.resolve("temp"));
            try {
                assertTrue(SystemCacheManager.scan().sources().stream().anyMatch(s -> s.id().equals("windows-temp")));
            } finally {
                TestHost.removeUnopenable(unopenable);
            }
        } finally {
            saved.forEach(System::setProperty);
            TestHost.stop();
        }
    }

    @Test
    void performanceAveragesAndCorrelation() throws Exception {
        // A negative value counts as missing: MSPT averages (60×10 + 60×30) / 120 = 20, TPS comes
        // only from the first 60 and CPU only from the next 60, and 121 records leave 120 samples.
        for (int i = 0; i < 60; i++) PerformanceHistory.record(10, 20, -1);
        for (int i = 0; i < 60; i++) PerformanceHistory.record(30, -1, 50);
        PerformanceHistory.record(-1, -1, -1);
        assertEquals(120, PerformanceHistory.snapshot().size());
        assertEquals("20.0 20.0 50.0", PerformanceHistory.avgMspt() + " " + PerformanceHistory.avgTps() + " " + PerformanceHistory.avgCpu());
        for (int i = 0; i < 120; i++) {
            PerformanceHistory.record(i % 7, 20, 50);
            // The pause gives samples distinct timestamps.
            Thread.sleep(2);
        }
        // Each cache size is (MSPT × 3 + 1) MiB, an exact linear function of MSPT, so the
        // correlation is 1.0, while two samples give NaN.
        List<SystemCacheManager.LocalHistorySample> cache = PerformanceHistory.snapshot().stream()
                .map(s -> new SystemCacheManager.LocalHistorySample(s.timestamp(), (long) (s.mspt() * 3 + 1) << 20)).toList();
        assertEquals(1.0, PerformanceHistory.cacheGrowthCorrelation(cache), 1e-9);
        assertTrue(Double.isNaN(PerformanceHistory.cacheGrowthCorrelation(cache.subList(0, 2))));
    }

    /**
     * Builds a minimal Source for the scope whose reclaimable amount is the given byte count.
     */
    private static Source source(Scope scope, long reclaimable) {
        return new Source(scope.name(), scope.name(), scope, null, reclaimable, 1, reclaimable, 1, 0, true, "");
    }

    /**
     * Wraps the sources in a Snapshot with the given support flag and cache growth, and returns
     * each recommendation as "priority title".
     */
    private static List<String> titles(List<Source> sources, boolean supported, long growth) {
        return CacheRecommendationEngine.analyze(new SystemCacheManager.Snapshot(sources, 0, 0, 0, 100, "", supported, 0, growth, 0))
                .stream().map(r -> r.priority() + " " + r.title()).toList();
    }

    @Test
    void recommendationBranchesAndOrder() {
        assertEquals("Local analysis unavailable", CacheRecommendationEngine.analyze(null).get(0).title());
        // An unsupported snapshot gives only the unavailable notice, even with a reclaimable GPU
        // source.
        assertEquals(List.of("0 Local analysis unavailable"), titles(List.of(source(Scope.GPU, 5)), false, 0));
        // Reclaimable temp alone triggers nothing, and growth of exactly 1 GiB is not yet high.
        assertEquals(List.of("0 Everything looks healthy"), titles(List.of(source(Scope.GPU, 0), source(Scope.TEMP, 9)), true, 1L << 30));
        // One byte over 1 GiB triggers the growth warning; results come in falling priority,
        // whatever the source order, and the LOGS source adds nothing.
        assertEquals(List.of("4 Cache growth is high", "3 GPU cache can be cleaned", "2 Minecraft cache can be cleaned"),
                titles(List.of(source(Scope.MINECRAFT, 5), source(Scope.LOGS, 5), source(Scope.GPU, 5)), true, (1L << 30) + 1));
    }
}
