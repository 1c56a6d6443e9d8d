/*
 * Tracks maintenance locks in one process-wide concurrent map keyed by lock id, each entry
 * expiring a configured number of minutes after it is taken. Callers get a random-id lock from
 * acquire and free it by closing the returned Handle, or claim a chosen id with acquireNamed and
 * free it with release. Expired entries are swept only when acquire, acquireNamed, isLocked or
 * activeLocks runs, so stale entries can remain in the map until then.
 */
package com.ixrivia.maintenance;

import com.ixrivia.CacheConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class MaintenanceLockManager {
    public record LockInfo(String id, String owner, String reason, long acquiredAtMillis, long expiresAtMillis) {
    }

    public static final class Handle implements AutoCloseable {
        private final String id;
        private volatile boolean closed;

        private Handle(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            LOCKS.remove(id);
        }
    }

    private static final ConcurrentMap<String, LockInfo> LOCKS = new ConcurrentHashMap<>();

    private MaintenanceLockManager() {
    }

    private static long expiry() {
        // The 60_000L literal keeps the product in long arithmetic; with a 30-minute setting the
        // expiry is now plus 1,800,000 ms.
        return System.currentTimeMillis() + CacheConfig.MAINTENANCE_LOCK_TTL_MINUTES.get() * 60_000L;
    }

    private static void purgeExpired() {
        long now = System.currentTimeMillis();
        // An entry whose expiry equals the current time already counts as expired.
        LOCKS.entrySet().removeIf(entry -> entry.getValue().expiresAtMillis() <= now);
    }

    public static Handle acquire(String owner, String reason) {
        purgeExpired();
        // A null or blank owner is stored as "unknown"; otherwise it is trimmed.
        String safeOwner = owner == null || owner.isBlank() ? "unknown" : owner.trim();
        String safeReason = reason == null || reason.isBlank() ? "unspecified" : reason.trim();
        String id = UUID.randomUUID().toString();
        LOCKS.put(id, new LockInfo(id, safeOwner, safeReason, System.currentTimeMillis(), expiry()));
        return new Handle(id);
    }

    public static boolean acquireNamed(String id, String owner, String reason) {
        purgeExpired();
        Objects.requireNonNull(id, "id");
        if (id.isBlank()) {
            throw new IllegalArgumentException("Lock id cannot be blank");
        }
        // putIfAbsent checks and inserts in one atomic step, so only one of two racing callers for
        // the same id gets true, and an existing unexpired lock keeps its original expiry.
        LockInfo previous = LOCKS.putIfAbsent(id, new LockInfo(
                id,
                owner == null || owner.isBlank() ? "unknown" : owner.trim(),
                reason == null || reason.isBlank() ? "unspecified" : reason.trim(),
                System.currentTimeMillis(),
                expiry()));
        return previous == null;
    }

    /**
     * Removes the entry no matter which owner took it.
     */
    public static void release(String id) {
        if (id == null) {
            return;
        }
        LOCKS.remove(id);
    }

    public static void clearAll() {
        LOCKS.clear();
    }

    public static boolean isLocked() {
        purgeExpired();
        return !LOCKS.isEmpty();
    }

    public static List<LockInfo> activeLocks() {
        purgeExpired();
        // Sorted oldest first by acquisition time; toList returns an unmodifiable list.
        return new ArrayList<>(LOCKS.values()).stream()
                .sorted(Comparator.comparingLong(LockInfo::acquiredAtMillis))
                .toList();
    }

    public static String blockingSummary() {
        List<LockInfo> locks = activeLocks();
        if (locks.isEmpty()) {
            return "";
        }
        // Two locks give, for example, "ops: reindex, unknown: unspecified".
        return locks.stream()
                .map(lock -> lock.owner() + ": " + lock.reason())
                .reduce((a, b) -> a + ", " + b)
                .orElse("");
    }
}
