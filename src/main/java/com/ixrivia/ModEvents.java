/*
 * Drives automatic world-cache cleanup from server lifecycle events. Server start sets up logging,
 * coordination, stats and gameplay tracking, then may run one cleanup at once. Each tick checks
 * whether the schedule deadline has passed or free disk space is low. If canRunAutomatic allows
 * it, the tick submits a cleanup through MaintenanceCoordinator. Static fields hold the next
 * deadline, a running flag and a five-second disk-pressure cache; they are shared by all handlers
 * and reset on start and stop. The running flag is set before submission and cleared by the
 * completion callback, the error callback, or a rejected submission.
 */
package com.ixrivia;

import com.ixrivia.maintenance.MaintenanceCoordinator;
import com.ixrivia.maintenance.MaintenanceLockManager;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ModEvents {
    /**
     * Long.MAX_VALUE acts as "no deadline": the tick's nanoTime() comparison never passes it until
     * resetSchedule or setScheduleInterval sets a real time.
     */
    private static long nextScheduledNanos = Long.MAX_VALUE;
    /**
     * True from submission until a callback or rejection clears it; it blocks the tick path,
     * canRunAutomatic and runAutoClean from starting a second cleanup.
     */
    private static boolean cleanupRunning;
    /**
     * Time of the last real free-space query; calls within five seconds of it reuse
     * cachedDiskPressure instead of querying the file store again.
     */
    private static long lastDiskPressureCheckNanos;
    private static boolean cachedDiskPressure;

    private ModEvents() {}

    /**
     * A positive stored override wins; zero or negative falls back to the config value.
     */
    public static int scheduleIntervalMinutes() {
        int override = CacheCleanerStats.scheduleOverrideMinutes();
        return override > 0 ? override : CacheConfig.SCHEDULE_INTERVAL_MINUTES.get();
    }

    /**
     * Clamps to 1..1440 minutes (one day), so 0 becomes 1 and 5000 becomes 1440. The countdown
     * restarts from now instead of keeping the old deadline.
     */
    public static void setScheduleInterval(int minutes) {
        int clamped = Math.max(1, Math.min(1440, minutes));
        CacheCleanerStats.setScheduleOverride(clamped);
        nextScheduledNanos = System.nanoTime() + TimeUnit.MINUTES.toNanos(clamped);
    }

    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        CacheCleanerLogger.start();
        MaintenanceCoordinator.start();
        // Drops every maintenance lock so the new session does not start blocked by a lock.
        MaintenanceLockManager.clearAll();
        CacheCleanerStats.init(server);
        GameplayContext.start();
        // One tick here makes the gameplay snapshot current before canRunAutomatic reads it for
        // the on-load cleanup.
        GameplayContext.tick(server);
        // The schedule is armed even when auto-clean is disabled, so the deadline is real if the
        // tick later sees it enabled.
        resetSchedule();
        lastDiskPressureCheckNanos = 0L;
        cachedDiskPressure = false;
        if (!CacheConfig.ENABLE_AUTO_CLEAN.get()) {
            return;
        }
        if (canRunAutomatic(server)) {
            runAutoClean(server, CacheCleanerEvent.Type.AUTO, "on world load");
        }
    }

    public static void onServerTick(ServerTickEvent.Pre event) {
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        GameplayContext.tick(server);
        // While disabled or while a cleanup is pending, the disk-pressure query is skipped as
        // well.
        if (!CacheConfig.ENABLE_AUTO_CLEAN.get() || cleanupRunning) {
            return;
        }
        Path worldDir = server.getWorldPath(LevelResource.ROOT);
        boolean diskPressure = isDiskPressure(worldDir);
        // Disk pressure bypasses the interval, so a low-space server is checked every tick rather
        // than waiting for the deadline.
        if (System.nanoTime() < nextScheduledNanos && !diskPressure) {
            return;
        }
        // Resetting before the gate gives a started cleanup a fresh full interval; a failed gate
        // overwrites this with the 30-second retry below.
        resetSchedule();
        if (!canRunAutomatic(server)) {
            // Conditions not met; retry shortly instead of waiting a full interval.
            nextScheduledNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            return;
        }
        runAutoClean(server, CacheCleanerEvent.Type.SCHEDULED, diskPressure ? "disk pressure maintenance" : "scheduled maintenance");
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        // Only logs that shutdown cleanup is skipped; no cleanup runs here.
        if (CacheConfig.CLEANUP_ON_SHUTDOWN.get()) {
            CacheCleanerLogger.log(CacheCleanerLogger.Level.WARN, "SHUTDOWN_CLEANUP_SKIPPED", 0L, "Server is stopping");
        }
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears all static state so a later server start in the same process begins with no
        // pending run, no deadline and no cached disk result.
        cleanupRunning = false;
        nextScheduledNanos = Long.MAX_VALUE;
        lastDiskPressureCheckNanos = 0L;
        cachedDiskPressure = false;
        MaintenanceCoordinator.stop();
        MaintenanceLockManager.clearAll();
        CacheCleanerNetwork.invalidateAllSnapshots();
        GameplayContext.stop();
        CacheCleanerStats.shutdown();
        CacheCleanerLogger.shutdown();
    }

    /**
     * Cheap checks run first and metric checks last. Example: MIN_PLAYERS_FOR_CLEANUP is 2 and
     * ONLY_CLEAN_WHEN_NO_PLAYERS is false. One idle player passes, one ACTIVE player fails, and
     * three players fail. With zero players and a 10-minute idle setting, idleSeconds must reach
     * 600.
     */
    private static boolean canRunAutomatic(MinecraftServer server) {
        if (cleanupRunning || server == null) {
            return false;
        }
        if (MaintenanceLockManager.isLocked()) {
            return false;
        }
        if (!GameplayContext.snapshot(server).worldStarted()) {
            return false;
        }
        GameplayContext.Snapshot context = GameplayContext.snapshot(server);
        int players = context.players();
        int minimum = CacheConfig.MIN_PLAYERS_FOR_CLEANUP.get();
        if (CacheConfig.ONLY_CLEAN_WHEN_NO_PLAYERS.get() && players > 0) {
            return false;
        }
        if (players > minimum) {
            return false;
        }
        if (players > 0 && context.activity() == GameplayContext.Activity.ACTIVE) {
            return false;
        }
        if (players == 0 && context.idleSeconds() < TimeUnit.MINUTES.toSeconds(CacheConfig.MIN_SERVER_IDLE_MINUTES.get())) {
            return false;
        }
        Path worldDir = server.getWorldPath(LevelResource.ROOT);
        if (!Files.isDirectory(worldDir, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        // With adaptive mode off, all three metrics are null, so every metric check below is
        // skipped. A null metric is also skipped when adaptive mode is on.
        SparkInteg.Metrics metrics = CacheConfig.ADAPTIVE_MODE.get() ? SparkInteg.metrics()
                : new SparkInteg.Metrics(null, null, null);
        // The hard stop rejects at or above its limit, while the adaptive limit below rejects only
        // strictly above it.
        if (metrics.msptMinute() != null && metrics.msptMinute() >= CacheConfig.HARD_STOP_MSPT.get()) {
            return false;
        }
        if (metrics.msptMinute() != null && metrics.msptMinute() > CacheConfig.MAX_ADAPTIVE_MSPT.get()) {
            return false;
        }
        if (metrics.tps10s() != null && metrics.tps10s() < CacheConfig.MIN_ADAPTIVE_TPS.get()) {
            return false;
        }
        if (metrics.cpuMinute() != null && metrics.cpuMinute() > CacheConfig.MAX_ADAPTIVE_CPU.get()) {
            return false;
        }
        return true;
    }

    /**
     * Queries the world's file store at most once per five seconds instead of every tick. Integer
     * division truncates, so 9.9 GiB usable counts as 9. An I/O or security failure reports no
     * pressure, and that result is also cached for five seconds.
     */
    private static boolean isDiskPressure(Path worldDir) {
        if (!CacheConfig.DISK_PRESSURE_ENABLED.get()) {
            return false;
        }
        long now = System.nanoTime();
        if (now - lastDiskPressureCheckNanos < TimeUnit.SECONDS.toNanos(5)) {
            return cachedDiskPressure;
        }
        lastDiskPressureCheckNanos = now;
        try {
            FileStore store = Files.getFileStore(worldDir);
            long freeGb = store.getUsableSpace() / (1024L * 1024L * 1024L);
            cachedDiskPressure = freeGb <= CacheConfig.MIN_FREE_DISK_GB.get();
        } catch (IOException | SecurityException ignored) {
            cachedDiskPressure = false;
        }
        return cachedDiskPressure;
    }

    private static void runAutoClean(MinecraftServer server, CacheCleanerEvent.Type type, String label) {
        // Rechecked here because onServerStarted calls this directly as well as the tick path. The
        // coordinator check avoids submitting while other maintenance occupies it.
        if (cleanupRunning || MaintenanceLockManager.isLocked()) {
            return;
        }
        if (MaintenanceCoordinator.isBusy()) {
            return;
        }
        cleanupRunning = true;
        Path worldDir = server.getWorldPath(LevelResource.ROOT);
        // Metrics are captured before submission so the stats record can compare load before and
        // after the cleanup.
        SparkInteg.Metrics before = SparkInteg.metrics();
        boolean accepted = MaintenanceCoordinator.trySubmit(
                MaintenanceCoordinator.State.CLEANING,
                () -> CacheCleanerUtil.clean(worldDir, false, null, false, true),
                server,
                result -> {
                    // The finally block clears the running flag even on a null result or an
                    // exception from stats, messaging or the event bus. A null result records
                    // nothing and posts no event.
                    try {
                        SparkInteg.Metrics after = SparkInteg.metrics();
                        if (result == null) {
                            return;
                        }
                        if (result.filesDeleted() > 0) {
                            String reason = type == CacheCleanerEvent.Type.SCHEDULED ? "SCHEDULED" : "AUTO";
                            // The reason picks disk pressure first, then adaptive mode with usable
                            // before-metrics, then the trigger type. The disk check runs after
                            // deletion and may return a value cached within five seconds.
                            if (CacheConfig.DISK_PRESSURE_ENABLED.get() && isDiskPressure(worldDir)) {
                                reason = "DISK_PRESSURE";
                            } else if (CacheConfig.ADAPTIVE_MODE.get() && before != null && before.hasAny()) {
                                reason = "ADAPTIVE";
                            }
                            CacheCleanerStats.record(result.filesDeleted(), result.bytesFreed(), result.durationMs(),
                                    before, after, server.getPlayerList().getPlayerCount(), reason);
                            MutableComponent message = Component.translatable("cachecleaner.auto.done",
                                    label,
                                    result.filesDeleted(),
                                    CacheCleanerUtil.formatBytes(result.bytesFreed()),
                                    String.format(Locale.ROOT, "%.1f", result.bytesFreed() / (1024.0 * 1024.0))
                            ).withStyle(ChatFormatting.GREEN);
                            message = appendSparkNote(message, after);
                            server.getPlayerList().broadcastSystemMessage(message, false);
                        }
                        // Posted whenever a result exists, including when zero files were deleted.
                        postCleanEvent(type, result.durationMs(), result.filesDeleted(), result.bytesFreed());
                    } finally {
                        cleanupRunning = false;
                    }
                },
                error -> {
                    cleanupRunning = false;
                    CacheCleanerLogger.log(CacheCleanerLogger.Level.ERROR, "AUTO_CLEAN_FAIL", 0L, String.valueOf(error));
                });
        // A rejected submission clears the flag here so a later tick can try again.
        if (!accepted) {
            cleanupRunning = false;
        }
    }

    private static MutableComponent appendSparkNote(MutableComponent message, SparkInteg.Metrics after) {
        // Returns the message unchanged when no metric is available; a single missing metric
        // prints as "-".
        if (after == null || !after.hasAny()) {
            return message;
        }
        String mspt = after.msptMinute() == null ? "-" : String.format(Locale.ROOT, "%.1f", after.msptMinute());
        String tps = after.tps10s() == null ? "-" : String.format(Locale.ROOT, "%.1f", after.tps10s());
        return message.append(Component.literal("\n"))
                .append(Component.translatable("cachecleaner.spark.note", mspt, tps)
                        .withStyle(ChatFormatting.GRAY));
    }

    public static void postCleanEvent(CacheCleanerEvent.Type type, long durationMs, int files, long bytes) {
        NeoForge.EVENT_BUS.post(new CacheCleanerEvent(type, durationMs, files, bytes));
    }

    private static void resetSchedule() {
        // The interval is read each time, so a changed override or config value takes effect at
        // the next reset.
        nextScheduledNanos = System.nanoTime() + TimeUnit.MINUTES.toNanos(scheduleIntervalMinutes());
    }
}
