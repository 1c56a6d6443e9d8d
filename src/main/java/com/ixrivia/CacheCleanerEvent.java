/*
 * Carries the outcome of one cleanup run as an immutable NeoForge bus event: the trigger type, the
 * run time in milliseconds, the count of deleted files and the bytes freed, all fixed once in the
 * constructor.
 */
package com.ixrivia;

import net.neoforged.bus.api.Event;

public final class CacheCleanerEvent extends Event {

    public enum Type {
        MANUAL,
        AUTO,
        SCHEDULED,
        ON_EXIT,
        DISK_PRESSURE,
        ADAPTIVE
    }

    private final Type type;
    private final long durationMs;
    private final int filesDeleted;
    private final long bytesFreed;

    public CacheCleanerEvent(Type type, long durationMs, int filesDeleted, long bytesFreed) {
        this.type = type;
        this.durationMs = durationMs;
        this.filesDeleted = filesDeleted;
        this.bytesFreed = bytesFreed;
    }

    public Type getType() { return type; }
    public long getDurationMs() { return durationMs; }
    public int getFilesDeleted() { return filesDeleted; }
    public long getBytesFreed() { return bytesFreed; }
}
