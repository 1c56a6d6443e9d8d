package com.ixrivia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import me.lucko.spark.api.Spark;
import me.lucko.spark.api.SparkProvider;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Spark metrics in the commands, adaptive postponing on MSPT, and running without Spark. */
class SparkJobsTest {
    /**
     * Written by the test methods and read by the tick listener on each tick.
     */
    private static volatile boolean slowTicks;

    static {
        // Lives in a static block, so only one listener exists however many tests run; it does
        // nothing unless slowTicks is set.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Pre.class, event -> {
            if (slowTicks) {
                try {
                    Thread.sleep(45);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag that Thread.sleep cleared.
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    @TempDir
    Path dir;

    @AfterEach
    void stop() {
        slowTicks = false;
        CacheConfig.ENABLE_AUTO_CLEAN.set(true);
        CacheConfig.ADAPTIVE_MODE.set(true);
        CacheConfig.MIN_SERVER_IDLE_MINUTES.set(5);
        CacheConfig.MAX_ADAPTIVE_MSPT.set(35.0);
        CacheConfig.MIN_ADAPTIVE_TPS.set(19.0);
        CacheConfig.MAX_ADAPTIVE_CPU.set(75.0);
        CacheConfig.MIN_FREE_DISK_GB.set(10);
        TestHost.stop();
    }

    private static boolean has(String out, String regex) {
        // Uses find rather than matches, so the pattern may match anywhere in the output.
        return Pattern.compile(regex).matcher(out).find();
    }

    private static String tickUntilOutput(String expected) {
        // TestHost.output() clears its buffer on every call, so the output from each tick is kept
        // here until the expected text appears.
        StringBuilder seen = new StringBuilder();
        TestHost.tickUntil(() -> seen.append(TestHost.output()).indexOf(expected) >= 0);
        return seen.toString();
    }

    @Test
    void commandsShowTheLaunchersSparkMetrics() {
        TestHost.start(TestHost.world(dir));
        // 300 ms of ticks give the MSPT and TPS windows measured ticks, because an empty window
        // reports NaN.
        TestHost.ticks(300);
        String diagnostics = TestHost.run("/clearcache diagnostics", "Active locks");
        // [\s\S]* spans line breaks, so the metric lines only need to appear in this order.
        assertTrue(has(diagnostics, "Spark: AVAILABLE\nSpark health: OK.*\n[\\s\\S]*MSPT: \\d[\\s\\S]*TPS: \\d[\\s\\S]*CPU: \\d"), diagnostics);
        String status = TestHost.run("/clearcache status", "[Deep clean]");
        assertTrue(has(status, "Spark: AVAILABLE \\(OK.*\\)[\\s\\S]*MSPT: \\d[\\s\\S]*TPS: \\d"), status);
        String dashboard = TestHost.run("/clearcache dashboard", "[Smart clean]");
        assertTrue(has(dashboard, "Spark: AVAILABLE \\(OK.*\\)\nMSPT: \\d+\\.\\d, TPS: \\d+\\.\\d, CPU: \\d+\\.\\d%"), dashboard);
    }

    @Test
    void adaptiveModePostponesMaintenanceWhileMsptIsAboveTheLimit() {
        Path world = TestHost.world(dir);
        CacheConfig.ENABLE_AUTO_CLEAN.set(false);
        CacheConfig.MIN_SERVER_IDLE_MINUTES.set(0);
        // With TPS at 0 and CPU at 100, only the 1.0 ms MSPT limit can postpone work. A free-disk
        // minimum of 100_000 GB makes disk pressure call for maintenance at once.
        CacheConfig.MAX_ADAPTIVE_MSPT.set(1.0);
        CacheConfig.MIN_ADAPTIVE_TPS.set(0.0);
        CacheConfig.MAX_ADAPTIVE_CPU.set(100.0);
        CacheConfig.MIN_FREE_DISK_GB.set(100_000);
        TestHost.start(world);
        slowTicks = true;
        // The instanceof check also rejects a missing reading; this waits until the one-minute
        // mean passes 1.0.
        TestHost.tickUntil(() -> SparkInteg.metrics().msptMinute() instanceof Double mspt && mspt > 1.0);
        CacheConfig.ENABLE_AUTO_CLEAN.set(true);
        TestHost.ticks(1000);
        assertTrue(Files.exists(world.resolve("DIM-1/cache/big.cache")));
        assertFalse(TestHost.output().contains("Cache Cleaner ("));

        // Without adaptive mode nothing postpones the run. Its three files total
        // 11*1048576+2048+4096 = 11540480 bytes, i.e. 11.0059 MiB, printed as 11.01 and 11.0 MB.
        CacheConfig.ADAPTIVE_MODE.set(false);
        String out = tickUntilOutput("Spark after cleanup");
        assertTrue(has(out, "Cache Cleaner \\(disk pressure maintenance\\): removed 3 files, freed 11.01 MB \\(11.0 MB\\)\nSpark after cleanup: MSPT \\d+\\.\\d, TPS \\d+\\.\\d"), out);
        assertFalse(Files.exists(world.resolve("DIM-1/cache/big.cache")));
    }

    @Test
    void withoutSparkThereAreNoMetricsAndMaintenanceStillRuns() {
        Path world = TestHost.world(dir);
        Spark spark = SparkProvider.get();
        // Registering null leaves no Spark instance; the finally block puts the saved one back for
        // later tests.
        SparkProvider.register(null);
        CacheConfig.MIN_SERVER_IDLE_MINUTES.set(0);
        try {
            String out = TestHost.start(world) + tickUntilOutput("removed 3 files");
            assertTrue(out.contains("Cache Cleaner (on world load): removed 3 files"), out);
            assertFalse(out.contains("Spark after cleanup"), out);
            assertFalse(Files.exists(world.resolve("tmp/old.tmp")));
            String diagnostics = TestHost.run("/clearcache diagnostics", "Active locks");
            // Without Spark no metric name appears at all.
            assertFalse(has(diagnostics, "MSPT|TPS|CPU"), diagnostics);
        } finally {
            SparkProvider.register(spark);
        }
    }
}
