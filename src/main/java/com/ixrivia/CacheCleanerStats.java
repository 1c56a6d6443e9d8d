/*
 * Keeps running cleanup totals and a bounded, newest-first history of runs, persisted as JSON in
 * the world root. init sets the file path, replaces the saver executor if an earlier shutdown
 * stopped it, and loads saved state. record and setScheduleOverride change state under the class
 * lock, then snapshot it to JSON, which one daemon thread writes via a temporary file. shutdown
 * drains that thread for up to three seconds. init must run first, because requestSave does
 * nothing while the path is null.
 */
package com.ixrivia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class CacheCleanerStats {

    private CacheCleanerStats() {}

    /**
     * One run as serialized by Gson; the -1.0 defaults mark metrics that were not captured, and
     * reason falls back to MANUAL.
     */
    public static final class Entry {
        public long timeMs;
        public int files;
        public long bytes;
        public long durationMs;

        public double msptBefore = -1.0;
        public double msptAfter = -1.0;
        public double tpsBefore = -1.0;
        public double tpsAfter = -1.0;
        public double cpuBefore = -1.0;
        public double cpuAfter = -1.0;
        public int players;
        public String reason = "MANUAL";
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Null until init; while it is null, requestSave skips writing and load returns empty state.
     */
    private static Path file;

    private static long totalFreedBytes;
    private static long lastCleanMs;
    private static int scheduleOverrideMinutes;

    /**
     * The newest entry sits at the head; trimHistory removes from the tail, so the oldest runs are
     * dropped first.
     */
    private static final ArrayDeque<Entry> history = new ArrayDeque<>();

    /**
     * A single thread runs saves one at a time in submission order, so a later snapshot always
     * overwrites an earlier one. Being a daemon, it cannot keep the JVM alive.
     */
    private static volatile ExecutorService saver = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CacheCleaner-Stats");
        t.setDaemon(true);
        return t;
    });

    public static void init(MinecraftServer server) {
        file = server.getWorldPath(LevelResource.ROOT).resolve("cachecleaner-stats.json");
        // After shutdown(), for example on a second server start in the same JVM, the old executor
        // would reject every save, so a fresh one is created.
        if (saver.isShutdown() || saver.isTerminated()) {
            saver = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "CacheCleaner-Stats");
                t.setDaemon(true);
                return t;
            });
        }
        load();
    }

    /**
     * Shortcut that records no metrics, zero players and the reason MANUAL.
     */
    public static synchronized void record(int files, long bytes, long durationMs) {
        record(files, bytes, durationMs, null, null, 0, "MANUAL");
    }

    public static synchronized void record(
            int files,
            long bytes,
            long durationMs,
            SparkInteg.Metrics before,
            SparkInteg.Metrics after,
            int players,
            String reason
    ) {
        // Negative inputs are clamped to 0, so the total never drops; for example, bytes = -5 adds
        // nothing and stores 0 bytes.
        lastCleanMs = System.currentTimeMillis();
        totalFreedBytes = safeAdd(totalFreedBytes, Math.max(0, bytes));

        Entry entry = new Entry();
        entry.timeMs = lastCleanMs;
        entry.files = Math.max(0, files);
        entry.bytes = Math.max(0, bytes);
        entry.durationMs = Math.max(0, durationMs);
        entry.players = Math.max(0, players);
        entry.reason = reason == null ? "MANUAL" : reason;

        // A null snapshot leaves the -1.0 defaults in place.
        if (before != null) {
            entry.msptBefore = value(before.msptMinute());
            entry.tpsBefore = value(before.tps10s());
            entry.cpuBefore = value(before.cpuMinute());
        }
        if (after != null) {
            entry.msptAfter = value(after.msptMinute());
            entry.tpsAfter = value(after.tps10s());
            entry.cpuAfter = value(after.cpuMinute());
        }

        history.addFirst(entry);
        trimHistory();
        requestSave();
    }

    private static double value(Double value) {
        return value == null ? -1.0 : value;
    }

    /**
     * Saturates instead of wrapping. If a is Long.MAX_VALUE - 1 and b is 10, the raw sum wraps
     * negative, so Long.MAX_VALUE is returned. This holds because both arguments are kept
     * non-negative.
     */
    private static long safeAdd(long a, long b) {
        long r = a + b;
        return r < 0 ? Long.MAX_VALUE : r;
    }

    private static void trimHistory() {
        // The limit is read from config on each call, so lowering it shrinks the history at the
        // next record or load.
        int limit = CacheConfig.MAX_HISTORY_ENTRIES.get();
        while (history.size() > limit) {
            history.removeLast();
        }
    }

    public static synchronized long totalFreedBytes() {
        return totalFreedBytes;
    }

    public static synchronized long lastCleanMs() {
        return lastCleanMs;
    }

    public static synchronized int scheduleOverrideMinutes() {
        return scheduleOverrideMinutes;
    }

    public static synchronized void setScheduleOverride(int minutes) {
        scheduleOverrideMinutes = Math.max(0, minutes);
        requestSave();
    }

    /**
     * Returns a copy so callers can iterate without holding the lock while record keeps changing
     * the deque.
     */
    public static synchronized List<Entry> history() {
        return new ArrayList<>(history);
    }

    /**
     * Formats at minute precision in the JVM's default time zone.
     */
    public static String formatTime(long ms) {
        return Instant.ofEpochMilli(ms)
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    private static synchronized void load() {
        // State is reset first, so a missing file or one holding no data yields zeroed stats
        // instead of keeping values left from an earlier world.
        totalFreedBytes = 0; lastCleanMs = 0; scheduleOverrideMinutes = 0; history.clear();
        if (file == null || !Files.exists(file)) return;
        try {
            StatsJson data = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), StatsJson.class);
            // Gson returns null for empty input.
            if (data == null) return;

            // Loaded values are clamped like fresh ones, and history is trimmed in case the
            // configured limit was lowered after the file was written.
            totalFreedBytes = Math.max(0, data.totalFreedBytes);
            lastCleanMs = Math.max(0, data.lastCleanMs);
            scheduleOverrideMinutes = Math.max(0, data.scheduleOverrideMinutes);
            history.clear();
            if (data.history != null) {
                history.addAll(data.history);
            }
            trimHistory();
        } catch (Exception e) {
            CacheCleanerLogger.log(CacheCleanerLogger.Level.WARN, "STATS_LOAD_FAIL", 0, String.valueOf(file));
        }
    }

    /**
     * The snapshot is built under the lock, so the JSON reflects one consistent state. The disk
     * write runs outside the lock on the saver thread, so callers never wait on I/O.
     */
    private static void requestSave() {
        final Path target;
        final String json;
        synchronized (CacheCleanerStats.class) {
            if (file == null) return;
            target = file;
            StatsJson data = new StatsJson();
            data.totalFreedBytes = totalFreedBytes;
            data.lastCleanMs = lastCleanMs;
            data.scheduleOverrideMinutes = scheduleOverrideMinutes;
            data.history = List.copyOf(history);
            json = GSON.toJson(data);
        }

        // write to a temporary file first, then move it over the target
        try {
            // After shutdown, submit throws RejectedExecutionException, which is swallowed;
            // changes made then stay only in memory.
            saver.submit(() -> {
                try {
                    Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
                    Files.writeString(tmp, json, StandardCharsets.UTF_8);
                    try {
                        // Where the filesystem cannot rename atomically, a plain replace is used
                        // instead.
                        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    } catch (AtomicMoveNotSupportedException ex) {
                        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    CacheCleanerLogger.log(CacheCleanerLogger.Level.WARN, "STATS_SAVE_FAIL", 0, String.valueOf(target));
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Waits up to three seconds for queued saves, then interrupts any that remain; the next init
     * creates a new executor.
     */
    public static synchronized void shutdown() {
        saver.shutdown();
        try {
            if (!saver.awaitTermination(3, TimeUnit.SECONDS)) {
                saver.shutdownNow();
            }
        } catch (InterruptedException e) {
            saver.shutdownNow();
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * On-disk shape that Gson fills by reflection; fields absent from the file keep Java defaults,
     * such as a null history.
     */
    private static class StatsJson {
        long totalFreedBytes;
        long lastCleanMs;
        int scheduleOverrideMinutes;
        List<Entry> history;
    }
}
