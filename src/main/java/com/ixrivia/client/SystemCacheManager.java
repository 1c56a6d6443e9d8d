/*
 * Measures per-user cache directories under the game directory and the user's local GPU shader and
 * temp folders, and deletes stale regular files from the cache and GPU scopes on request.
 * Discovery runs only when the OS name contains "win". scan walks each discovered root through
 * scanRoot to build a Snapshot with totals, a health score, a recommendation and seven-day growth
 * taken from a CSV history file. The clean methods rescan, call cleanRoot on each chosen root with
 * an age cutoff, then rescan again. Background work runs on one daemon executor guarded by the
 * shared RUNNING flag, and callbacks are delivered on the Minecraft client thread, which clears
 * the flag afterwards.
 */
package com.ixrivia.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

/**
 * Optional cleaner for system/GPU/Windows caches that are regenerable.
 * Only per-user cache directories are considered, symlinks are never traversed,
 * and recently touched files are left in place to avoid interfering with active
 * drivers or applications.
 */
public final class SystemCacheManager {
    /**
     * One day (86,400,000 ms): the fixed minimum age a GPU cache file must reach before scan
     * counts it as reclaimable.
     */
    private static final long SAFE_MIN_AGE_MS = 24L * 60L * 60L * 1000L;
    /**
     * Fourteen-day age threshold passed to the logs review source.
     */
    private static final long LOG_REVIEW_AGE_MS = 14L * 24L * 60L * 60L * 1000L;
    /**
     * Thirty-day age threshold passed to the crash-report review source.
     */
    private static final long CRASH_REVIEW_AGE_MS = 30L * 24L * 60L * 60L * 1000L;
    /**
     * Five-minute cutoff used when a clean is not safe-only, so only files untouched for at least
     * five minutes are deleted.
     */
    private static final long EXPLICIT_MIN_AGE_MS = 5L * 60L * 1000L;

    /**
     * TEMP and LOGS are review scopes that every cleaning path skips; only GPU and MINECRAFT roots
     * are ever deleted from.
     */
    public enum Scope { MINECRAFT, GPU, TEMP, LOGS }

    /**
     * One measured root. bytes and files count every regular file found. The reclaimable fields
     * count only files at or before the cutoff whose names do not end in .lock or .pid.
     * oldestModified is the earliest modification time in ms, or 0 when no file could be read.
     */
    public record Source(
            String id,
            String name,
            Scope scope,
            Path root,
            long bytes,
            long files,
            long reclaimableBytes,
            long reclaimableFiles,
            long oldestModified,
            boolean available,
            String note
    ) {}

    /**
     * Result of one scan. reviewBytes sums the TEMP and LOGS sources, growth7dBytes and
     * historySamples come from the history file, and supported is false when discovery did not
     * run.
     */
    public record Snapshot(
            List<Source> sources,
            long totalBytes,
            long reclaimableBytes,
            long reviewBytes,
            int healthScore,
            String recommendation,
            boolean supported,
            long generatedAt,
            long growth7dBytes,
            int historySamples
    ) {
        /**
         * Value held before any scan stores a result: no sources, full health score and supported
         * false.
         */
        public static Snapshot empty() {
            return new Snapshot(List.of(), 0L, 0L, 0L, 100,
                    "Scan local caches to get a recommendation.", false,
                    System.currentTimeMillis(), 0L, 0);
        }
    }


    /**
     * A single worker thread runs scans and cleanups one after another; as a daemon it does not
     * keep the JVM alive on exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CacheCleaner-SystemCache");
        t.setDaemon(true);
        return t;
    });
    /**
     * True while a scan or cleanup is queued or running. It is set by compareAndSet before work is
     * submitted, and cleared on the client thread after the callback runs.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    /**
     * Latest stored result, written by the worker and read from any thread, hence volatile.
     */
    private static volatile Snapshot snapshot = Snapshot.empty();
    /**
     * Cached profile, replaced whenever profile() reads local-profile.txt successfully.
     */
    private static volatile CacheProfile profile = CacheProfile.SAFE;

    /**
     * config/cachecleaner/local-profile.txt inside the game directory, resolved anew on each call.
     */
    private static Path profileFile() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("cachecleaner").resolve("local-profile.txt");
    }
    /**
     * Re-reads the file on every call. Its trimmed, upper-cased contents must name a CacheProfile
     * constant, so " safe\n" becomes SAFE. Any read or parse failure keeps the cached value.
     */
    public static synchronized CacheProfile profile() {
        try { if (Files.isRegularFile(profileFile())) profile = CacheProfile.valueOf(Files.readString(profileFile()).trim().toUpperCase(Locale.ROOT)); } catch (Exception ignored) {}
        return profile;
    }
    /**
     * Advances from the profile as just re-read from disk, then writes its name back over the old
     * contents. If the write fails, the new profile is kept in memory only.
     */
    public static synchronized CacheProfile cycleProfile() {
        profile = profile().next();
        try { Files.createDirectories(profileFile().getParent()); Files.writeString(profileFile(), profile.name(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING); } catch (IOException ignored) {}
        return profile;
    }

    private SystemCacheManager() {}

    /**
     * Returns the stored result without scanning; it stays Snapshot.empty() until a scan or
     * cleanup stores one.
     */
    public static Snapshot snapshot() {
        return snapshot;
    }

    public static boolean isRunning() {
        return RUNNING.get();
    }

    /**
     * Runs scan on the worker, stores the result as the shared snapshot, and passes it to callback
     * on the client thread.
     */
    public static void scanAsync(Consumer<Snapshot> callback) {
        // While another task holds the flag, the caller is still called back on the client thread,
        // but with the previous snapshot instead of a fresh one.
        if (!RUNNING.compareAndSet(false, true)) {
            Minecraft.getInstance().execute(() -> callback.accept(snapshot));
            return;
        }
        EXECUTOR.execute(() -> {
            Snapshot result;
            try {
                // Any throwable, errors included, is turned into a snapshot with health 50 and the
                // exception's simple class name, so the flag below is still released.
                result = scan();
            } catch (Throwable t) {
                result = new Snapshot(List.of(), 0L, 0L, 0L, 50,
                        "Cache analysis failed: " + t.getClass().getSimpleName(),
                        isSupported(), System.currentTimeMillis(), 0L, 0);
            }
            // Stored before the callback is queued, so snapshot() already returns this result by
            // the time the callback runs.
            snapshot = result;
            Snapshot finalResult = result;
            Minecraft.getInstance().execute(() -> {
                // Clearing the flag in finally keeps a throwing callback from blocking every later
                // task.
                try { callback.accept(finalResult); } finally { RUNNING.set(false); }
            });
        });
    }

    /**
     * Cleans GPU roots only, using the five-minute cutoff; any non-empty available root qualifies.
     */
    public static void cleanGpuAsync(Consumer<CleanupResult> callback) {
        cleanAsync(true, false, false, callback);
    }

    /**
     * Cleans Minecraft cache roots only, using the five-minute cutoff.
     */
    public static void cleanMinecraftAsync(Consumer<CleanupResult> callback) {
        cleanAsync(false, true, false, callback);
    }

    /**
     * Cleans both GPU and Minecraft roots with the profile's minimum age, and only roots in which
     * the fresh scan found reclaimable bytes.
     */
    public static void cleanSafeAsync(Consumer<CleanupResult> callback) {
        cleanAsync(true, true, true, callback);
    }


    /**
     * Cleans one source chosen by id after a fresh scan. safeOnly selects the profile's minimum
     * age instead of five minutes.
     */
    public static void cleanSourceAsync(String sourceId, boolean safeOnly, Consumer<CleanupResult> callback) {
        // A null or blank id is answered at once on the caller's own thread, without taking the
        // flag.
        if (sourceId == null || sourceId.isBlank()) { callback.accept(new CleanupResult(0,0,0,-1,-1,0,0,0,0,List.of(),"Invalid cache source.")); return; }
        // Busy answer: -1 disk values mark free space as unknown, and the stored snapshot supplies
        // both the before and after totals.
        if (!RUNNING.compareAndSet(false, true)) { Minecraft.getInstance().execute(() -> callback.accept(new CleanupResult(0,0,0,-1,-1,snapshot.totalBytes(),snapshot.totalBytes(),snapshot.reclaimableBytes(),snapshot.reclaimableBytes(),List.of(),"Another local cache task is already running."))); return; }
        EXECUTOR.execute(() -> {
            CleanupResult result;
            try {
                // The id is looked up in a new scan, so hashed ids of nested caches match the
                // roots present now.
                Snapshot before = scan();
                Source source = before.sources().stream().filter(s -> sourceId.equals(s.id())).findFirst().orElse(null);
                // Unknown ids and review scopes are refused. An accepted source is walked even if
                // the scan found nothing reclaimable in it.
                if (source == null || source.scope() == Scope.TEMP || source.scope() == Scope.LOGS || source.root() == null) {
                    result = new CleanupResult(0,0,0,-1,-1,before.totalBytes(),before.totalBytes(),before.reclaimableBytes(),before.reclaimableBytes(),List.of(),"Selected source is not available for cleanup.");
                } else {
                    // Free space is read before deletion so diskDelta can compare it with the
                    // reading taken afterwards.
                    long disk = availableDiskSpace();
                    // With safeOnly false the cutoff is now minus 300,000 ms, so a file modified
                    // three minutes ago is skipped.
                    long cutoff = System.currentTimeMillis() - (safeOnly ? profile().minAgeMs() : EXPLICIT_MIN_AGE_MS);
                    CleanupStats stats = cleanRoot(source.root(), cutoff);
                    // Rescanning after deletion supplies the after totals and refreshes the shared
                    // snapshot.
                    Snapshot after = scan();
                    snapshot = after;
                    result = new CleanupResult(stats.bytes, stats.deleted, stats.skipped, disk, availableDiskSpace(), before.totalBytes(), after.totalBytes(), before.reclaimableBytes(), after.reclaimableBytes(), List.of(new SourceResult(source.id(), source.name(), source.scope(), stats.bytes, stats.deleted, stats.skipped)), stats.deleted == 0 ? "Nothing could be removed from the selected source." : "Selected cache source cleaned.");
                }
            } catch (Throwable t) {
                // Report the failure so the running flag is always released
                result = new CleanupResult(0,0,0,-1,-1,0,0,0,0,List.of(),"Cleanup failed: " + t.getClass().getSimpleName());
            }
            CleanupResult finalResult = result;
            Minecraft.getInstance().execute(() -> { try { callback.accept(finalResult); } finally { RUNNING.set(false); } });
        });
    }

    /**
     * A -1 in either disk field means free space could not be read.
     */
    public record CleanupResult(long bytesFreed, long filesDeleted, long filesSkipped,
                                long diskFreeBefore, long diskFreeAfter,
                                long detectedBefore, long detectedAfter,
                                long reclaimableBefore, long reclaimableAfter,
                                List<SourceResult> sources, String message) {
        /**
         * Returns -1 when either reading is unknown, and never a negative value. For example, 480
         * MB before and 500 MB after gives 20 MB, while 500 before and 480 after, with space taken
         * by other writers, gives 0.
         */
        public long diskDelta() {
            if (diskFreeBefore < 0 || diskFreeAfter < 0) return -1L;
            return Math.max(0L, diskFreeAfter - diskFreeBefore);
        }
    }
    /**
     * Counts from cleanRoot for one cleaned root.
     */
    public record SourceResult(String id, String name, Scope scope, long bytesFreed, long filesDeleted, long filesSkipped) {}
    /**
     * Shared by the three bulk cleaners. includeGpu and includeMinecraft pick the scopes, and
     * safeOnly picks both the cutoff and which roots qualify.
     */
    private static void cleanAsync(boolean includeGpu, boolean includeMinecraft, boolean safeOnly, Consumer<CleanupResult> callback) {
        if (!RUNNING.compareAndSet(false, true)) {
            Minecraft.getInstance().execute(() -> callback.accept(new CleanupResult(0,0,0,-1,-1,snapshot.totalBytes(),snapshot.totalBytes(),snapshot.reclaimableBytes(),snapshot.reclaimableBytes(),List.of(),"Another local cache task is already running.")));
            return;
        }
        EXECUTOR.execute(() -> {
            long freed = 0L;
            long deleted = 0L;
            long skipped = 0L;
            // Read before the scan so that it reflects free space before any deletion.
            long diskFreeBefore = availableDiskSpace();
            List<SourceResult> sourceResults = new ArrayList<>();
            // Both start from the stored snapshot so the error report has values even if the first
            // scan throws.
            Snapshot before = snapshot;
            Snapshot after = before;
            try {
                before = scan();
                for (Source source : before.sources()) {
                    // Safe runs skip roots with no reclaimable bytes. Explicit runs skip only
                    // empty roots, because their shorter cutoff can delete files the scan did not
                    // count as reclaimable.
                    if (!source.available() || (safeOnly ? source.reclaimableBytes() <= 0L : source.bytes() <= 0L)) continue;
                    if (source.scope() == Scope.GPU && !includeGpu) continue;
                    if (source.scope() == Scope.MINECRAFT && !includeMinecraft) continue;
                    // Review scopes are never deleted from, whatever the flags say.
                    if (source.scope() == Scope.TEMP || source.scope() == Scope.LOGS) continue;
                    // Computed per root, so later roots get a slightly later cutoff; profile()
                    // also re-reads the profile file each time.
                    long cutoff = safeOnly ? System.currentTimeMillis() - profile().minAgeMs() : System.currentTimeMillis() - EXPLICIT_MIN_AGE_MS;
                    CleanupStats stats = cleanRoot(source.root(), cutoff);
                    freed += stats.bytes;
                    deleted += stats.deleted;
                    skipped += stats.skipped;
                    sourceResults.add(new SourceResult(source.id(), source.name(), source.scope(), stats.bytes, stats.deleted, stats.skipped));
                }
                after = scan();
                snapshot = after;
            } catch (Throwable t) {
                // Totals from roots cleaned before the failure are still reported. If the closing
                // scan never ran, after still holds the snapshot stored before this task began.
                long errorFreed = freed;
                long errorDeleted = deleted;
                long errorSkipped = skipped;
                long errorDiskBefore = diskFreeBefore;
                long errorDiskAfter = availableDiskSpace();
                List<SourceResult> errorSources = List.copyOf(sourceResults);
                Snapshot errorBefore = before;
                Snapshot errorAfter = after;
                Minecraft.getInstance().execute(() -> {
                    try {
                        callback.accept(new CleanupResult(errorFreed, errorDeleted, errorSkipped,
                                errorDiskBefore, errorDiskAfter,
                                errorBefore.totalBytes(), errorAfter.totalBytes(),
                                errorBefore.reclaimableBytes(), errorAfter.reclaimableBytes(),
                                errorSources, "Cleanup failed: " + t.getClass().getSimpleName()));
                    } finally {
                        RUNNING.set(false);
                    }
                });
                // Returning here skips the success callback, so the flag is cleared exactly once.
                return;
            }
            long finalFreed = freed;
            long finalDeleted = deleted;
            long finalSkipped = skipped;
            // Read after deletion and the rescan, and paired with the reading taken before the
            // first scan.
            long diskFreeAfter = availableDiskSpace();
            // An immutable copy is handed to the callback on the client thread.
            List<SourceResult> finalSources = List.copyOf(sourceResults);
            Snapshot finalBefore = before;
            Snapshot finalAfter = after;
            Minecraft.getInstance().execute(() -> {
                try {
                    callback.accept(new CleanupResult(finalFreed, finalDeleted, finalSkipped,
                            diskFreeBefore, diskFreeAfter,
                            finalBefore.totalBytes(), finalAfter.totalBytes(),
                            finalBefore.reclaimableBytes(), finalAfter.reclaimableBytes(),
                            finalSources, finalDeleted == 0 ? "Nothing safe to clean was found." : "Safe cache cleanup completed."));
                } finally {
                    RUNNING.set(false);
                }
            });
        });
    }

    /**
     * Bytes freed, files deleted and files skipped for one root.
     */
    private record CleanupStats(long bytes, long deleted, long skipped) {}

    /**
     * Usable space on the file store holding the game directory, or -1 when it cannot be queried.
     */
    private static long availableDiskSpace() {
        try {
            Path gameDir = Minecraft.getInstance().gameDirectory.toPath().toAbsolutePath().normalize();
            return Files.getFileStore(gameDir).getUsableSpace();
        } catch (IOException | SecurityException ignored) {
            return -1L;
        }
    }

    /**
     * Deletes each regular file under root last modified at or before cutoff, except names ending
     * in .lock or .pid. Directories are left in place.
     */
    private static CleanupStats cleanRoot(Path root, long cutoff) {
        long freed = 0L;
        long deleted = 0L;
        long skipped = 0L;
        // Files.walk without FOLLOW_LINKS does not descend through symbolic links to directories.
        try (Stream<Path> stream = Files.walk(root)) {
            Iterator<Path> it = stream.iterator();
            while (it.hasNext()) {
                Path path = it.next();
                // Directories and links are passed over without being counted as skipped.
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path)) continue;
                try {
                    long modified = Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis();
                    String n = path.getFileName().toString().toLowerCase(Locale.ROOT);
                    // Recent files and lock or pid files count as skipped. With a noon cutoff, a
                    // file modified at 12:01 is kept.
                    if (modified > cutoff || n.endsWith(".lock") || n.endsWith(".pid")) {
                        skipped++;
                        continue;
                    }
                    // Other non-regular entries, such as devices or pipes, are counted as skipped.
                    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) { skipped++; continue; }
                    // The size is read before deletion because it cannot be read afterwards. A
                    // failure here leaves the file and counts it as skipped.
                    long size = Files.size(path);
                    // false means the file disappeared between listing and deletion, so it is
                    // counted as skipped, not as freed.
                    if (Files.deleteIfExists(path)) {
                        freed += Math.max(0L, size);
                        deleted++;
                    } else {
                        skipped++;
                    }
                } catch (IOException | SecurityException ex) {
                    // A per-file error, such as a file held open elsewhere, skips that one file
                    // and the walk continues.
                    skipped++;
                }
            }
        } catch (IOException | UncheckedIOException | SecurityException ignored) {
        }
        // If the walk failed part way, the outer catch swallows the error and the counts gathered
        // so far are returned.
        return new CleanupStats(freed, deleted, skipped);
    }

    /**
     * Builds sources in a fixed order: the two top-level game caches, nested caches found by a
     * walk, logs and crash reports, then per-user GPU caches and temp. The add helpers drop roots
     * that are not real directories.
     */
    public static Snapshot scan() {
        boolean supported = isSupported();
        // Outside Windows it returns no sources and supported false, and writes no history.
        if (!supported) {
            return new Snapshot(List.of(), 0L, 0L, 0L, 100,
                    "Local GPU/system cache discovery is only enabled on Windows and compatible client environments.",
                    false, System.currentTimeMillis(), 0L, 0);
        }
        List<Source> sources = new ArrayList<>();
        Path gameDir = Minecraft.getInstance().gameDirectory.toPath().toAbsolutePath().normalize();
        // The profile's minimum age is re-read for each Minecraft source.
        addDirectorySource(sources, "minecraft-cache", "Minecraft Cache", Scope.MINECRAFT,
                gameDir.resolve("cache"), profile().minAgeMs(), false, "Minecraft cache directory");
        addDirectorySource(sources, "minecraft-dot-cache", "Minecraft .cache", Scope.MINECRAFT,
                gameDir.resolve(".cache"), profile().minAgeMs(), false, "Minecraft cache directory");
        // Runs after the two fixed roots are added, so discovery skips them and everything beneath
        // them; the walk goes four levels deep.
        discoverNestedMinecraftCaches(sources, gameDir, 4);
        // Logs are measured for review only and never become reclaimable.
        addReviewSource(sources, "minecraft-logs", "Minecraft Logs", Scope.LOGS,
                gameDir.resolve("logs"), LOG_REVIEW_AGE_MS, "Review only: logs are retained for diagnostics.");
        addReviewSource(sources, "minecraft-crash-reports", "Crash Reports", Scope.LOGS,
                gameDir.resolve("crash-reports"), CRASH_REVIEW_AGE_MS, "Review only: crash reports can be useful for troubleshooting.");

        // Each helper falls back to a path built from a system property when its variable is unset
        // or blank. Roots that do not exist are then dropped by the add helpers.
        Path local = localAppData();
        Path low = localLow();
        Path userRoot = userProfile();
        if (local != null) {
            // GPU sources use the fixed one-day minimum age, not the profile's.
            addDirectorySource(sources, "directx", "DirectX Shader Cache", Scope.GPU,
                    local.resolve("D3DSCache"), SAFE_MIN_AGE_MS, false, "Regenerable DirectX shader cache");
            addDirectorySource(sources, "directx-alt", "DirectX Shader Cache (Microsoft)", Scope.GPU,
                    local.resolve("Microsoft/DirectX Shader Cache"), SAFE_MIN_AGE_MS, false, "Regenerable DirectX shader cache");
            addDirectorySource(sources, "nvidia-dx", "NVIDIA DXCache", Scope.GPU,
                    local.resolve("NVIDIA/DXCache"), SAFE_MIN_AGE_MS, false, "NVIDIA shader cache; driver will rebuild missing entries");
            addDirectorySource(sources, "nvidia-gl", "NVIDIA GLCache", Scope.GPU,
                    local.resolve("NVIDIA/GLCache"), SAFE_MIN_AGE_MS, false, "NVIDIA OpenGL shader cache");
            addDirectorySource(sources, "nvidia-nv", "NVIDIA NV_Cache", Scope.GPU,
                    local.resolve("NVIDIA Corporation/NV_Cache"), SAFE_MIN_AGE_MS, false, "NVIDIA driver cache; only unlocked stale files are removed");
            addDirectorySource(sources, "amd-dx", "AMD DxCache", Scope.GPU,
                    local.resolve("AMD/DxCache"), SAFE_MIN_AGE_MS, false, "AMD shader cache");
            addDirectorySource(sources, "amd-gl", "AMD GLCache", Scope.GPU,
                    local.resolve("AMD/GLCache"), SAFE_MIN_AGE_MS, false, "AMD shader cache");
        }
        if (userRoot != null) {
            addDirectorySource(sources, "amd-system-dxc", "AMD DxcCache", Scope.GPU,
                    userRoot.resolve(".cache/AMD/DxcCache"), SAFE_MIN_AGE_MS, false,
                    "AMD driver shader cache; discovered in the documented per-user cache location.");
        }
        if (low != null) {
            addDirectorySource(sources, "intel", "Intel Shader Cache", Scope.GPU,
                    low.resolve("Intel/ShaderCache"), SAFE_MIN_AGE_MS, false, "Intel shader cache");
        }
        Path temp = tempPath();
        if (temp != null) {
            // Temp uses a seven-day threshold, but as a review source its files are never
            // reclaimable.
            addReviewSource(sources, "windows-temp", "User Temp", Scope.TEMP,
                    temp, 7L * 24L * 60L * 60L * 1000L, "Review only: active applications may still use temporary files.");
        }

        // Negative values are clamped so that a bad reading cannot shrink the totals.
        long total = 0L; long reclaim = 0L; long review = 0L;
        for (Source s : sources) {
            total += Math.max(0L, s.bytes());
            reclaim += Math.max(0L, s.reclaimableBytes());
            // Review bytes are the full size of TEMP and LOGS roots, not an age-filtered part.
            if (s.scope() == Scope.TEMP || s.scope() == Scope.LOGS) review += Math.max(0L, s.bytes());
        }
        int health = healthScore(reclaim, total, review);
        String recommendation = recommendation(reclaim, review, total);
        // Every supported scan also updates the history CSV, so scanning writes to disk.
        HistoryData history = recordHistory(total);
        return new Snapshot(List.copyOf(sources), total, reclaim, review, health, recommendation,
                true, System.currentTimeMillis(), history.growth7dBytes, history.samples);
    }

    private static final Set<String> PROTECTED_DIR_NAMES = Set.of(
            "saves", "mods", "libraries", "assets", "versions", "resourcepacks", "shaderpacks",
            "screenshots", "config", "defaultconfigs", "kubejs", "scripts", "journeymap", "xaero",
            "backups", "logs", "crash-reports", "run", "build", "src"
    );

    /**
     * Lower-case directory names that discovery treats as caches, in addition to any name ending
     * in "cache".
     */
    private static final Set<String> CACHE_DIR_NAMES = Set.of(
            "cache", ".cache", "caches", "tmp", ".tmp", "temp", ".temp", "webcache", "shadercache", "shader-cache",
            "compiledcache", "compiled-cache"
    );

    /**
     * Walks up to maxDepth levels below the game directory. It adds at most 32 cache-named
     * directories and skips any path that has a protected name as any of its components.
     */
    private static void discoverNestedMinecraftCaches(List<Source> out, Path gameDir, int maxDepth) {
        // Checked against each component of the relative path, so mods/foo/cache is skipped
        // because "mods" is one of its components.
        Set<String> protectedRoots = Set.of("saves", "mods", "libraries", "versions", "assets",
                "config", "logs", "crash-reports", "backups", "resourcepacks", "screenshots", "shaderpacks",
                "journeymap", "xaero");
        Set<Path> known = new HashSet<>();
        // Seeded with the roots already in out, so those roots and anything under them are not
        // added twice.
        for (Source source : out) known.add(source.root().toAbsolutePath().normalize());
        try (Stream<Path> stream = Files.walk(gameDir, maxDepth)) {
            Iterator<Path> it = stream.iterator();
            int discovered = 0;
            // The limit of 32 counts only directories actually added, not directories visited.
            while (it.hasNext() && discovered < 32) {
                Path dir = it.next();
                // Non-directories, links and the game directory itself are passed over.
                if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(dir) || dir.equals(gameDir)) continue;
                Path rel = gameDir.relativize(dir);
                boolean protectedPath = false;
                for (Path part : rel) if (protectedRoots.contains(part.toString().toLowerCase(Locale.ROOT))) { protectedPath = true; break; }
                if (protectedPath) continue;
                String name = dir.getFileName().toString().toLowerCase(Locale.ROOT);
                // "ShaderCache" lower-cases to "shadercache" and is accepted; "tmp" is accepted
                // from the set.
                if (!CACHE_DIR_NAMES.contains(name) && !name.endsWith("cache")) continue;
                Path normalized = dir.toAbsolutePath().normalize();
                // The startsWith test also matches a root equal to a known one. Because the walk
                // visits parents before children, caches nested inside an added cache are never
                // added separately.
                if (known.stream().anyMatch(normalized::startsWith) || !known.add(normalized)) continue;
                // The id comes from the hex hash of the lower-cased path, so it stays the same
                // across scans while the path does.
                String id = "minecraft-cache-" + Integer.toHexString(normalized.toString().toLowerCase(Locale.ROOT).hashCode());
                out.add(scanRoot(id, "Minecraft Cache: " + rel, Scope.MINECRAFT, normalized,
                        System.currentTimeMillis() - profile().minAgeMs(), "Detected known Minecraft/mod cache directory.", true));
                discovered++;
            }
        } catch (IOException | UncheckedIOException | SecurityException ignored) {
        }
    }

    /**
     * Adds a reclaimable source only when root is an existing directory and not a symbolic link.
     */
    private static void addDirectorySource(List<Source> out, String id, String name, Scope scope,
                                           Path root, long minAgeMs, boolean ignored, String note) {
        if (root == null) return;
        Path r = root.toAbsolutePath().normalize();
        // NOFOLLOW_LINKS keeps a link that points at a directory from being measured.
        if (!Files.isDirectory(r, LinkOption.NOFOLLOW_LINKS)) return;
        out.add(scanRoot(id, name, scope, r, System.currentTimeMillis() - minAgeMs, note, true));
    }

    /**
     * Same checks as addDirectorySource, but with reclaimable false, so the reclaimable fields
     * stay 0.
     */
    private static void addReviewSource(List<Source> out, String id, String name, Scope scope,
                                        Path root, long ageMs, String note) {
        if (root == null) return;
        Path r = root.toAbsolutePath().normalize();
        if (!Files.isDirectory(r, LinkOption.NOFOLLOW_LINKS)) return;
        out.add(scanRoot(id, name, scope, r, System.currentTimeMillis() - ageMs, note, false));
    }

    /**
     * Applies the same age and name rules as cleanRoot, so reclaimable counts show what a clean
     * with the same cutoff would delete.
     */
    private static Source scanRoot(String id, String name, Scope scope, Path root, long cutoff,
                                   String note, boolean reclaimable) {
        long bytes = 0L; long files = 0L; long reclaim = 0L; long reclaimFiles = 0L;
        // Long.MAX_VALUE is a sentinel, replaced by 0 below when no file was read.
        long oldest = Long.MAX_VALUE;
        try (Stream<Path> stream = Files.walk(root)) {
            Iterator<Path> it = stream.iterator();
            while (it.hasNext()) {
                Path p = it.next();
                if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(p)) continue;
                try {
                    if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) continue;
                    long size = Files.size(p);
                    long mod = Files.getLastModifiedTime(p, LinkOption.NOFOLLOW_LINKS).toMillis();
                    bytes += Math.max(0L, size); files++;
                    oldest = Math.min(oldest, mod);
                    String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                    if (reclaimable && mod <= cutoff && !n.endsWith(".lock") && !n.endsWith(".pid")) {
                        reclaim += Math.max(0L, size); reclaimFiles++;
                    }
                } catch (IOException | SecurityException ignored) {}
            }
        } catch (IOException | UncheckedIOException | SecurityException ignored) {}
        if (oldest == Long.MAX_VALUE) oldest = 0L;
        return new Source(id, name, scope, root, bytes, files, reclaim, reclaimFiles, oldest, true, note);
    }

    /**
     * Subtracts the reclaimable percentage, capped at 60, from 100, takes 5 more when review bytes
     * exceed half the total, then clamps. For 300 of 1000 bytes reclaimable with 600 under review:
     * 100 - 30 - 5 = 65.
     */
    private static int healthScore(long reclaim, long total, long review) {
        if (total <= 0L) return 100;
        double ratio = (double) reclaim / total;
        // With 90% reclaimable the cap applies, so the deduction is 60 rather than 90.
        int score = 100 - (int) Math.round(Math.min(60.0, ratio * 100.0));
        if (review > total / 2L) score -= 5;
        return Math.max(20, Math.min(100, score));
    }

    /**
     * Thresholds are strictly above 1 GiB and strictly above 128 MiB of reclaimable bytes;
     * otherwise any review bytes select the review message.
     */
    private static String recommendation(long reclaim, long review, long total) {
        if (reclaim > 1024L * 1024L * 1024L) return "Large amount of regenerable cache detected. Smart cleanup is recommended.";
        if (reclaim > 128L * 1024L * 1024L) return "Some safe cache can be reclaimed with low risk.";
        if (review > 0L) return "No urgent cleanup is required. Review logs/temp before deleting them.";
        return "Cache state looks healthy. No immediate cleanup is recommended.";
    }


    /**
     * One history row: epoch milliseconds and the total bytes at that time.
     */
    public record LocalHistorySample(long timestamp, long totalBytes) {}

    /**
     * Reads the CSV written by recordHistory and drops lines that are not exactly two
     * comma-separated longs. Returns an empty immutable list when the file is missing or
     * unreadable.
     */
    public static List<LocalHistorySample> historySamples() {
        List<LocalHistorySample> out = new ArrayList<>();
        try {
            Path file = Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("cachecleaner").resolve("system-cache-history.csv");
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return out;
            for (String line : Files.readAllLines(file)) {
                String[] parts = line.split(",");
                if (parts.length != 2) continue;
                try { out.add(new LocalHistorySample(Long.parseLong(parts[0]), Long.parseLong(parts[1]))); } catch (NumberFormatException ignored) {}
            }
        } catch (IOException | SecurityException ignored) {}
        return List.copyOf(out);
    }

    private record HistoryData(long growth7dBytes, int samples) {}

    /**
     * Reads the stored points, adds at most one per hour, prunes them, rewrites the file, and
     * returns growth as the current total minus the oldest kept point.
     */
    private static HistoryData recordHistory(long totalBytes) {
        try {
            Path dir = Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("cachecleaner");
            Files.createDirectories(dir);
            Path file = dir.resolve("system-cache-history.csv");
            long now = System.currentTimeMillis();
            List<long[]> points = new ArrayList<>();
            if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                for (String line : Files.readAllLines(file)) {
                    String[] parts = line.split(",");
                    if (parts.length != 2) continue;
                    try { points.add(new long[]{Long.parseLong(parts[0]), Long.parseLong(parts[1])}); } catch (NumberFormatException ignored) {}
                }
            }
            // A point is added only when the last stored one is at least an hour old. If the last
            // row is 40 minutes old, no row is added and the file keeps the same points.
            if (points.isEmpty() || now - points.get(points.size() - 1)[0] >= 60L * 60L * 1000L) points.add(new long[]{now, totalBytes});
            long cutoff = now - 7L * 24L * 60L * 60L * 1000L;
            // Rows older than seven days are dropped, and then only the newest 168 (seven days of
            // hourly rows) are kept.
            points.removeIf(p -> p[0] < cutoff);
            while (points.size() > 168) points.remove(0);
            StringBuilder out = new StringBuilder();
            for (long[] p : points) out.append(p[0]).append(',').append(p[1]).append('\n');
            // The rows are written to a sibling .tmp file and moved over the history file, so it
            // is replaced whole rather than rewritten in place.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, out.toString());
            // If the file system refuses an atomic move, a plain replacing move is used instead.
            try { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (IOException ignored) { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING); }
            // With an oldest kept total of 2.0 GB and a current total of 2.5 GB, growth is 0.5 GB;
            // it uses the current total even when no row was added.
            long first = points.isEmpty() ? totalBytes : points.get(0)[1];
            return new HistoryData(totalBytes - first, points.size());
        } catch (IOException | SecurityException ignored) {
            // On failure, growth and the sample count are both reported as 0.
            return new HistoryData(0L, 0);
        }
    }

    /**
     * Case-insensitive check for "win" in the os.name property, which is empty if the property is
     * unset.
     */
    private static boolean isSupported() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * Uses LOCALAPPDATA, or user.home/AppData/Local when it is unset or blank.
     */
    private static Path localAppData() {
        String e = System.getenv("LOCALAPPDATA");
        return e == null || e.isBlank() ? Path.of(System.getProperty("user.home"), "AppData", "Local") : Path.of(e);
    }

    /**
     * Uses USERPROFILE/AppData/LocalLow, falling back to the same folder under user.home.
     */
    private static Path localLow() {
        String e = System.getenv("USERPROFILE");
        return e == null || e.isBlank() ? Path.of(System.getProperty("user.home"), "AppData", "LocalLow") : Path.of(e, "AppData", "LocalLow");
    }

    /**
     * Uses USERPROFILE, or user.home when it is unset or blank.
     */
    private static Path userProfile() {
        String e = System.getenv("USERPROFILE");
        return e == null || e.isBlank() ? Path.of(System.getProperty("user.home")) : Path.of(e);
    }

    /**
     * Uses TEMP, or java.io.tmpdir when it is unset or blank.
     */
    private static Path tempPath() {
        String e = System.getenv("TEMP");
        return e == null || e.isBlank() ? Path.of(System.getProperty("java.io.tmpdir")) : Path.of(e);
    }

    /**
     * Divides by 1024 until the value is under 1024 or the unit is TB, then prints one decimal.
     * 1,572,864 gives "1.5 MB", and negative values such as the -1 unknown marker print a dash.
     */
    public static String human(long bytes) {
        if (bytes < 0) return "—";
        double v = bytes;
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int i = 0;
        while (v >= 1024.0 && i < units.length - 1) { v /= 1024.0; i++; }
        return String.format(Locale.ROOT, "%.1f %s", v, units[i]);
    }

    /**
     * shutdownNow interrupts the worker and drops queued tasks, so their callbacks never run.
     */
    public static void shutdown() {
        EXECUTOR.shutdownNow();
    }
}
