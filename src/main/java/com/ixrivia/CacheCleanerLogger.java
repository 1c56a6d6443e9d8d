/*
 * Writes log lines to logs/cachecleaner.log on a background thread so that callers never wait on
 * disk I/O. log() formats each line and puts it on a bounded queue. A single daemon writer thread
 * takes lines off the queue and appends them to the file, rotating it first once it reaches the
 * configured size. The RUNNING flag and the worker field are shared by start(), log() and
 * shutdown() to control that thread.
 */
package com.ixrivia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CacheCleanerLogger {

    public enum Level {
        INFO, WARN, ERROR
    }

    private CacheCleanerLogger() {}

    private static final Path LOG_DIR = Path.of("logs");
    private static final Path LOG_FILE = LOG_DIR.resolve("cachecleaner.log");
    private static final Path LOG_FILE_OLD = LOG_DIR.resolve("cachecleaner.log.old");

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Holds at most 4096 pending lines, so a stalled writer cannot grow memory without limit.
     */
    private static final BlockingQueue<String> QUEUE = new LinkedBlockingQueue<>(4096);
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    private static volatile Thread worker;

    public static void start() {
        // compareAndSet lets only one caller win, so concurrent log() calls start exactly one
        // writer.
        if (RUNNING.compareAndSet(false, true)) {
            Thread t = new Thread(CacheCleanerLogger::runWriter, "CacheCleaner-Logger");
            // As a daemon the writer does not keep the JVM alive, so lines still queued at exit
            // are lost unless shutdown() runs first.
            t.setDaemon(true);
            worker = t;
            t.start();
        }
    }

    public static void log(Level level, String action, long size, String path) {
        if (!RUNNING.get()) start();

        // For example, WARN, "delete", 2048 and a null path give "[<time>] [WARN] [delete] [2048]
        // []" followed by the platform line separator.
        String line = String.format(
                "[%s] [%s] [%s] [%d] [%s]%n",
                LocalDateTime.now().format(TIME),
                level,
                action,
                size,
                path == null ? "" : path
        );

        // the line is dropped when the queue is full
        QUEUE.offer(line);
    }
    public static void shutdown() {

        RUNNING.set(false);

        Thread t = worker;
        // The wait is bounded at 2000 ms, so a slow drain keeps running on the daemon thread after
        // this returns.
        if (t != null) try { t.join(2000L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }

        worker = null;
    }

    private static void runWriter() {

        try {
            Files.createDirectories(LOG_DIR);

            // After shutdown() clears RUNNING, the loop still runs until the queue is empty.
            while (RUNNING.get() || !QUEUE.isEmpty()) {
                String line;
                try {
                    // The 500 ms timeout bounds how long the loop takes to notice that RUNNING was
                    // cleared.
                    line = QUEUE.poll(500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    break;
                }

                if (line == null) continue;

                rotateIfNeeded();

                // CREATE recreates the file after a rotation has moved it away.
                Files.writeString(
                        LOG_FILE,
                        line,
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND
                );
            }
        } catch (IOException ignored) {
            // the next log() starts a new writer
            RUNNING.set(false);
        } finally {

            // write out whatever is still queued
            String line;
            // The drain stops at the first write failure, leaving any later lines in the queue.
            while ((line = QUEUE.poll()) != null) {
                try {
                    Files.createDirectories(LOG_DIR);
                    Files.writeString(
                            LOG_FILE,
                            line,
                            StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE,
                            StandardOpenOption.APPEND
                    );
                } catch (IOException ignored) {
                    break;
                }
            }
        }
    }

    private static void rotateIfNeeded() throws IOException {

        if (!Files.exists(LOG_FILE)) return;

        long maxBytes =
                CacheConfig.MAX_LOG_SIZE_MB.get() * 1024L * 1024L;

        // A limit of 10 gives 10 * 1024 * 1024 = 10485760 bytes.
        if (Files.size(LOG_FILE) < maxBytes) return;

        // The move has no REPLACE_EXISTING option and would fail if the old file still existed, so
        // at most one older generation is kept.
        Files.deleteIfExists(LOG_FILE_OLD);
        Files.move(LOG_FILE, LOG_FILE_OLD);
    }
}
