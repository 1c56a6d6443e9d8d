/*
 * Runs maintenance jobs one at a time on a single daemon thread and hands each result to the
 * server thread. RUNNING acts as the lock: trySubmit takes it, and the server-thread handoff, a
 * dispatch failure or a rejected submit releases it. start and stop both bump GENERATION. Each job
 * captures the current value, and a job whose value is stale, or that sees cancellation, discards
 * its result without calling either callback. stop leaves cancellation set, so start must run
 * before trySubmit accepts work again.
 */
package com.ixrivia.maintenance;

import com.ixrivia.CacheCleanerLogger;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

public final class MaintenanceCoordinator {
    public enum State {
        IDLE,
        SCANNING,
        CLEANING,
        BACKING_UP,
        RESTORING,
        REPORTING
    }

    private static final AtomicReference<State> STATE = new AtomicReference<>(State.IDLE);
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    private static final AtomicBoolean CANCELLATION_REQUESTED = new AtomicBoolean(false);
    /**
     * A job holding an older value belongs to a session that has since been stopped or restarted.
     */
    private static final AtomicLong GENERATION = new AtomicLong(0L);
    /**
     * Set only on the worker thread while a job runs. On other threads it is null, so checkpoint
     * there tests only cancellation and interrupt.
     */
    private static final ThreadLocal<Long> JOB_GENERATION = new ThreadLocal<>();
    private static volatile ExecutorService executor = newExecutor();

    private MaintenanceCoordinator() {
    }

    private static ExecutorService newExecutor() {
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "CacheCleaner-Maintenance");
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((t, error) -> CacheCleanerLogger.log(
                    CacheCleanerLogger.Level.ERROR,
                    "MAINTENANCE_UNCAUGHT",
                    0L,
                    t.getName() + ": " + error));
            return thread;
        };
        return Executors.newSingleThreadExecutor(factory);
    }

    /**
     * Recreates the executor if an earlier stop shut it down. Bumping the generation means a job
     * still finishing from before cannot deliver callbacks.
     */
    public static synchronized void start() {
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = newExecutor();
        }
        CANCELLATION_REQUESTED.set(false);
        RUNNING.set(false);
        STATE.set(State.IDLE);
        GENERATION.incrementAndGet();
    }

    /**
     * Cancellation is set first, so trySubmit refuses new work and checkpoint in a running job
     * returns false. shutdownNow interrupts the worker, and the wait lasts at most five seconds.
     */
    public static synchronized void stop() {
        CANCELLATION_REQUESTED.set(true);
        GENERATION.incrementAndGet();
        RUNNING.set(false);
        STATE.set(State.IDLE);
        executor.shutdownNow();
        try {
            executor.awaitTermination(5L, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isBusy() {
        return RUNNING.get();
    }

    public static State state() {
        return STATE.get();
    }

    public static boolean isCancellationRequested() {
        return CANCELLATION_REQUESTED.get();
    }

    /**
     * Long tasks poll this to stop early. For example, a job that captured generation 3 gets false
     * once stop has raised the counter to 4.
     */
    public static boolean checkpoint() {
        if (CANCELLATION_REQUESTED.get() || Thread.currentThread().isInterrupted()) {
            return false;
        }
        Long jobGeneration = JOB_GENERATION.get();
        return jobGeneration == null || jobGeneration == GENERATION.get();
    }

    public static <T> boolean trySubmit(
            State state,
            Callable<T> task,
            MinecraftServer server,
            Consumer<T> successOnServerThread,
            Consumer<Throwable> failureOnServerThread) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(task, "task");
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(successOnServerThread, "successOnServerThread");
        Objects.requireNonNull(failureOnServerThread, "failureOnServerThread");

        if (CANCELLATION_REQUESTED.get()) {
            return false;
        }

        // Only one caller can win this, so a second submit returns false until the first job's
        // handoff has finished.
        if (!RUNNING.compareAndSet(false, true)) {
            return false;
        }
        STATE.set(state);
        long generation = GENERATION.get();
        try {
            executor.submit(() -> {
                JOB_GENERATION.set(generation);
                T result = null;
                Throwable failure = null;
                try {
                    // Checked before the task so that a job cancelled before it began reports a
                    // CancellationException instead of running.
                    if (!checkpoint()) {
                        failure = new CancellationException("maintenance canceled");
                    } else {
                        result = task.call();
                    }
                } catch (Throwable error) {
                    // Catching Throwable routes Errors to the failure callback as well, instead of
                    // the uncaught handler.
                    failure = error;
                }

                T completedResult = result;
                Throwable completedFailure = failure;
                if (generation != GENERATION.get() || CANCELLATION_REQUESTED.get()) {
                    // stop() has already reset the flags, which may belong to a newer job by now
                    if (generation == GENERATION.get()) {
                        RUNNING.set(false);
                        STATE.set(State.IDLE);
                    }
                    JOB_GENERATION.remove();
                    return;
                }
                try {
                    // RUNNING stays set until this runnable runs, so isBusy covers the handoff.
                    // Exceptions thrown by callbacks are only logged.
                    server.execute(() -> {
                        RUNNING.set(false);
                        STATE.set(State.IDLE);
                        try {
                            if (completedFailure == null) {
                                try {
                                    successOnServerThread.accept(completedResult);
                                } catch (Throwable callbackError) {
                                    CacheCleanerLogger.log(
                                            CacheCleanerLogger.Level.ERROR,
                                            "MAINTENANCE_SUCCESS_CALLBACK_FAIL",
                                            0L,
                                            String.valueOf(callbackError));
                                }
                            } else {
                                try {
                                    failureOnServerThread.accept(completedFailure);
                                } catch (Throwable callbackError) {
                                    CacheCleanerLogger.log(
                                            CacheCleanerLogger.Level.ERROR,
                                            "MAINTENANCE_FAILURE_CALLBACK_FAIL",
                                            0L,
                                            String.valueOf(callbackError));
                                }
                            }
                        } finally {
                            RUNNING.set(false);
                            STATE.set(State.IDLE);
                        }
                    });
                } catch (Throwable scheduleError) {
                    // If the server refuses the runnable, no callback will clear the flags, so
                    // they are released here and the result is dropped.
                    RUNNING.set(false);
                    STATE.set(State.IDLE);
                    CacheCleanerLogger.log(
                            CacheCleanerLogger.Level.WARN,
                            "MAINTENANCE_CALLBACK_DISPATCH_FAIL",
                            0L,
                            String.valueOf(scheduleError));
                } finally {
                    // The worker thread is reused for the next job, so the captured generation
                    // must not linger.
                    JOB_GENERATION.remove();
                }
            });
            return true;
        } catch (RejectedExecutionException ex) {
            RUNNING.set(false);
            STATE.set(State.IDLE);
            return false;
        }
    }
}
