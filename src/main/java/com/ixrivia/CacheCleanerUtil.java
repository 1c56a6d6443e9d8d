/*
 * Finds stale cache files in a world directory, ranks them, and deletes them, with ZIP backups and
 * a checked restore. scan walks the tree, skips protected, unreadable and recent files, and gets a
 * safety level from CacheClassifier and a score from SmartCacheIntelligence. It returns a sorted,
 * immutable candidate list. The report, preview, summary and dashboard methods group a scan's
 * candidates by area, dimension, namespace or provider. clean rescans, filters and caps the list,
 * archives large files through prepareBackups, then deletes files that are still unchanged.
 * restoreBackup validates an archive against its manifest, stages it, moves existing targets aside
 * and commits the files, while MaintenanceCoordinator.checkpoint is polled in loops to stop work
 * early.
 */
package com.ixrivia;

import com.ixrivia.api.CacheCleanerAPI;
import com.ixrivia.classification.CacheClassifier;
import com.ixrivia.classification.SafetyLevel;
import com.ixrivia.filesystem.FilesystemSafety;
import com.ixrivia.maintenance.MaintenanceCoordinator;
import com.ixrivia.maintenance.MaintenanceLockManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class CacheCleanerUtil {
    /**
     * isPathProtected compares these names case-insensitively against every component of a
     * relative path, so a whole folder with one of these names is protected too. Because
     * cache_backup is listed, scans never pick up archives or the restore staging and rollback
     * folders kept inside it.
     */
    private static final Set<String> ALWAYS_PROTECTED = Set.of("level.dat", "level.dat_old", "session.lock", "cache_backup", "cachecleaner-stats.json");
    /**
     * Stamps backup archive names to the second. uniqueBackupPath adds a numeric suffix when two
     * backups land in the same second.
     */
    private static final DateTimeFormatter BACKUP_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Pretty-printed JSON is used both to write manifest.json and to parse it back in
     * validateBackupArchive.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Holds one scanned file. size and lastModified are captured at scan time and checked again
     * through FilesystemSafety.unchanged before backup and before deletion. safety and safetyScore
     * come from CacheClassifier; smartScore, provider, namespace, autoReclaimable and reason come
     * from SmartCacheIntelligence.
     */
    public record Candidate(Path path, long size, long lastModified, SafetyLevel safety, int safetyScore, int smartScore, String provider, String namespace, boolean autoReclaimable, String reason) {}
    /**
     * scannedBytes counts every readable, unprotected file, whether or not it becomes a candidate.
     * safeBytes and reviewBytes count only files past the age cutoffs, split by classification
     * level. truncated is set when a budget, cancellation, the candidate cap or an I/O failure
     * ended the walk early.
     */
    public record ScanResult(List<Candidate> candidates, long scannedFiles, long scannedBytes, long safeBytes, long reviewBytes, long protectedBytes, boolean truncated, long durationMs) {}
    /**
     * failureReason is null unless the lock or a backup failure stopped the run. skipped also
     * includes candidates that were filtered out or capped away, not just files that failed to
     * delete.
     */
    public record CleanResult(long bytesFreed, int filesDeleted, long cacheBytesBefore, long cacheBytesAfter, long durationMs, Set<String> touchedFolders, int skipped, boolean truncated, String failureReason) {}
    public record ReportResult(ScanResult scan, Map<String, Long> byArea, Map<String, Long> byDimension, Map<String, Long> byNamespace) {}
    public record DimensionSummary(String dimension, int candidateFiles, long candidateBytes, long reclaimableBytes, int smartFiles, long smartBytes) {}
    /**
     * byDimension and byNamespace total every eligible candidate. selected, selectedCandidates and
     * potentialBytes reflect only the capped list.
     */
    public record PreviewResult(boolean blocked, String blockReason, boolean smartMode, boolean deepMode, int scannedCandidates, int selectedCandidates, long potentialBytes, long backupBytes, int backupFiles, boolean truncated, Map<String, Long> byDimension, Map<String, Long> byNamespace, List<Candidate> selected) {}

    private CacheCleanerUtil() {}

    /**
     * Runs its own manual scan. Each dimension gets two-slot arrays: slot 0 counts all candidates,
     * and slot 1 counts those that are auto-reclaimable with a smart score of at least
     * MIN_AUTO_SCORE. Example: two DIM-1 files of 100 and 50 bytes, where only the first
     * qualifies, give 2 files, 150 bytes, 100 reclaimable, 1 smart file and 100 smart bytes.
     */
    public static Map<String, DimensionSummary> summarizeByDimension(Path worldDir, boolean deepClean) {
        ScanResult scan = scan(worldDir, null, deepClean, false);
        Map<String, int[]> files = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, long[]> bytes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Candidate candidate : scan.candidates()) {
            String dim = detectDimension(relative(worldDir, candidate.path()).split("/"));
            files.computeIfAbsent(dim, ignored -> new int[2])[0]++;
            // Java evaluates the array reference on the left first, so computeIfAbsent has already
            // created the array when bytes.get(dim) on the right runs.
            bytes.computeIfAbsent(dim, ignored -> new long[2])[0] = safeAdd(bytes.get(dim)[0], candidate.size());
            if (candidate.autoReclaimable() && candidate.smartScore() >= CacheConfig.MIN_AUTO_SCORE.get()) {
                files.get(dim)[1]++;
                bytes.get(dim)[1] = safeAdd(bytes.get(dim)[1], candidate.size());
            }
        }
        Map<String, DimensionSummary> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (var entry : files.entrySet()) {
            long[] b = bytes.get(entry.getKey());
            result.put(entry.getKey(), new DimensionSummary(entry.getKey(), entry.getValue()[0], b[0], b[1], entry.getValue()[1], b[1]));
        }
        // Map.copyOf gives an immutable map with unspecified iteration order. The case-insensitive
        // TreeMap therefore only serves to merge keys that differ in case.
        return Map.copyOf(result);
    }

    /**
     * When the lock is held, this returns a blocked result without scanning. Otherwise it mirrors
     * clean's smart filter and smart cap without touching any file. The scan is manual, so unlike
     * an automatic clean it has no file or time budget.
     */
    public static PreviewResult preview(Path worldDir, boolean smartMode, boolean deepMode) {
        if (MaintenanceLockManager.isLocked()) return new PreviewResult(true, "maintenance lock: " + MaintenanceLockManager.blockingSummary(), smartMode, deepMode, 0, 0, 0, 0, 0, false, Map.of(), Map.of(), List.of());
        ScanResult scan = scan(worldDir, null, deepMode, false);
        List<Candidate> eligible = scan.candidates().stream()
                .filter(c -> !smartMode || (c.autoReclaimable() && c.smartScore() >= CacheConfig.MIN_AUTO_SCORE.get()))
                .toList();
        Map<String, Long> byDimension = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Long> byNamespace = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Candidate candidate : eligible) {
            String[] parts = relative(worldDir, candidate.path()).split("/");
            byDimension.merge(detectDimension(parts), candidate.size(), Long::sum);
            byNamespace.merge(candidate.namespace(), candidate.size(), Long::sum);
        }
        // The scan list is already sorted, so the prefix keeps the best-ranked files. Example: 250
        // eligible files with a limit of 100 select the first 100 and mark the preview truncated.
        int limit = smartMode ? CacheConfig.MAX_SMART_CLEANUP_FILES.get() : Integer.MAX_VALUE;
        List<Candidate> selected = eligible.size() > limit ? eligible.subList(0, limit) : eligible;
        int backupFiles = 0; long backupBytes = 0;
        // Files larger than 10 MiB are archived before deletion
        for (Candidate candidate : selected) if (candidate.size() > CacheConfig.BACKUP_THRESHOLD_BYTES) { backupFiles++; backupBytes = safeAdd(backupBytes, candidate.size()); }
        return new PreviewResult(false, null, smartMode, deepMode, scan.candidates().size(), selected.size(), selected.stream().mapToLong(Candidate::size).sum(), backupBytes, backupFiles, scan.truncated() || selected.size() < eligible.size(), Map.copyOf(byDimension), Map.copyOf(byNamespace), List.copyOf(selected));
    }

    /**
     * Groups candidates by top-level folder ("root" when the first segment is blank), by dimension
     * and by namespace. It returns the sorted TreeMaps themselves, while reportFromScan returns
     * immutable copies.
     */
    public static ReportResult report(Path worldDir, boolean deepClean) {
        ScanResult scan = scan(worldDir, null, deepClean, false);
        Map<String, Long> byArea = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Long> byDimension = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Long> byNamespace = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Path root = worldDir.toAbsolutePath().normalize();
        for (Candidate c : scan.candidates()) {
            String rel = relative(root, c.path());
            String[] parts = rel.split("/");
            String area = parts.length == 0 || parts[0].isBlank() ? "root" : parts[0];
            byArea.merge(area, c.size(), Long::sum);
            byDimension.merge(detectDimension(parts), c.size(), Long::sum);
            byNamespace.merge(detectNamespace(parts), c.size(), Long::sum);
        }
        return new ReportResult(scan, byArea, byDimension, byNamespace);
    }

    /**
     * Takes the segments of a world-relative path. For example,
     * "dimensions/mymod/sky/region/x.dat" gives "mymod:sky". The top-level DIM-1 and DIM1 folders
     * map to the nether and the end, and every other path, including data/, counts as the
     * overworld.
     */
    private static String detectDimension(String[] parts) {
        if (parts.length >= 3 && parts[0].equalsIgnoreCase("dimensions")) return parts[1] + ":" + parts[2];
        if (parts.length >= 1 && parts[0].equalsIgnoreCase("DIM-1")) return "minecraft:the_nether";
        if (parts.length >= 1 && parts[0].equalsIgnoreCase("DIM1")) return "minecraft:the_end";
        return "minecraft:overworld";
    }

    /**
     * For example, "data/mymod/cache.bin" gives "mymod" and "dimensions/mymod/sky/x" also gives
     * "mymod". A top-level name containing a dot, such as a file at the world root, is its own
     * namespace. Anything else falls into "minecraft/core".
     */
    private static String detectNamespace(String[] parts) {
        if (parts.length >= 2 && parts[0].equalsIgnoreCase("data")) return parts[1];
        if (parts.length >= 3 && parts[0].equalsIgnoreCase("dimensions")) return parts[1];
        if (parts.length >= 1 && parts[0].contains(".")) return parts[0];
        return "minecraft/core";
    }

    /**
     * Both overloads run a manual, unbounded scan and drop the totals.
     */
    public static List<Candidate> findCandidates(Path worldDir) { return scan(worldDir, null, false, false).candidates(); }
    public static List<Candidate> findCandidates(Path worldDir, Integer ageDaysOverride, boolean deepClean) { return scan(worldDir, ageDaysOverride, deepClean, false).candidates(); }

    /**
     * Only automatic scans apply effectiveMaxScanFiles and effectiveMaxScanTimeMs; manual scans
     * use Long.MAX_VALUE for both limits. A null root, a missing root or a symlinked root gives an
     * empty, untruncated result.
     */
    public static ScanResult scan(Path worldDir, Integer ageDaysOverride, boolean deepClean, boolean automatic) {
        long start = System.nanoTime();
        List<Candidate> result = new ArrayList<>();
        if (worldDir == null || !Files.isDirectory(worldDir, LinkOption.NOFOLLOW_LINKS)) {
            return new ScanResult(result, 0, 0, 0, 0, 0, false, elapsedMs(start));
        }

        Path root = worldDir.toAbsolutePath().normalize();
        // An override, including zero, replaces the configured age.
        int ageDays = ageDaysOverride != null ? ageDaysOverride : CacheConfig.MAX_CACHE_AGE_DAYS.get();
        long now = System.currentTimeMillis();
        long cutoffAge = now - (ageDays * 24L * 60L * 60L * 1000L);
        long cutoffRecent = now - CacheConfig.RECENT_MS;
        long maxFiles = automatic ? CacheConfig.effectiveMaxScanFiles() : Long.MAX_VALUE;
        long deadline = automatic ? System.nanoTime() + CacheConfig.effectiveMaxScanTimeMs() * 1_000_000L : Long.MAX_VALUE;
        int maxCandidates = CacheConfig.MAX_CANDIDATES.get();

        long scannedFiles = 0, scannedBytes = 0, safeBytes = 0, reviewBytes = 0, protectedBytes = 0;
        boolean truncated = false;
        try (Stream<Path> walk = Files.walk(root)) {
            for (Iterator<Path> iterator = walk.iterator(); iterator.hasNext(); ) {
                // A false checkpoint means maintenance was canceled. The walk stops and the
                // partial result is marked truncated.
                if (!MaintenanceCoordinator.checkpoint()) { truncated = true; break; }
                Path path = iterator.next();
                // Directories are not counted toward scannedFiles or the file budget.
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) continue;
                scannedFiles++;
                // The counter is incremented before the test. With a budget of 1000, the 1001st
                // file ends the walk without being examined.
                if (scannedFiles > maxFiles || System.nanoTime() > deadline) { truncated = true; break; }
                // Links, files outside the root and protected paths are tallied here. safeFileSize
                // reports 0 for anything that is not a regular file.
                if (!FilesystemSafety.isSafeRegularFile(root, path) || isPathProtected(root, path)) {
                    protectedBytes += safeFileSize(path);
                    continue;
                }

                long size;
                long modified;
                try {
                    size = Files.size(path);
                    modified = Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis();
                } catch (IOException ignored) {
                    continue;
                }
                scannedBytes = safeAdd(scannedBytes, Math.max(0, size));

                if (modified > cutoffAge || modified > cutoffRecent) continue;
                CacheClassifier.Result classification = CacheClassifier.classify(root, path, deepClean);
                // UNKNOWN and PROTECTED files are never candidates and add nothing to safeBytes or
                // reviewBytes.
                if (classification.level() == SafetyLevel.UNKNOWN || classification.level() == SafetyLevel.PROTECTED) continue;
                if (classification.level() == SafetyLevel.REVIEW) reviewBytes = safeAdd(reviewBytes, size);
                if (classification.level() == SafetyLevel.SAFE || classification.level() == SafetyLevel.PROBABLY_SAFE) safeBytes = safeAdd(safeBytes, size);

                // The MAX_CANDIDATES cap applies in every mode and ends the whole walk, not just
                // additions to the list.
                if (result.size() >= maxCandidates) {
                    truncated = true;
                    break;
                }
                // Intelligence runs only for files that passed the age and classification filters
                // and fit under the cap.
                SmartCacheIntelligence.Result intelligence = SmartCacheIntelligence.evaluate(root, path, size, modified, classification);
                result.add(new Candidate(path, size, modified, classification.level(), classification.score(), intelligence.score(), intelligence.provider(), intelligence.namespace(), intelligence.reclaimable(), intelligence.rationale()));
            }
        } catch (IOException | UncheckedIOException ignored) {
            truncated = true;
            CacheCleanerLogger.log(CacheCleanerLogger.Level.WARN, "SCAN_FAIL", 0L, root.toString());
        }
        // Highest smart score first, then oldest, then largest
        result.sort(Comparator
                .comparingInt(Candidate::smartScore).reversed()
                .thenComparingLong(Candidate::lastModified)
                .thenComparing(Comparator.comparingLong(Candidate::size).reversed()));
        return new ScanResult(List.copyOf(result), scannedFiles, scannedBytes, safeBytes, reviewBytes, protectedBytes, truncated, elapsedMs(start));
    }

    /**
     * The one-flag overload runs a manual clean with configured age and no deep classification.
     */
    public static CleanResult clean(Path worldDir, boolean dryRun) { return clean(worldDir, dryRun, null, false, false, false); }
    public static CleanResult clean(Path worldDir, boolean dryRun, Integer ageDaysOverride, boolean deepClean) { return clean(worldDir, dryRun, ageDaysOverride, deepClean, false, false); }
    /**
     * smartClean keeps the smart filter and smart caps but uses an unbounded scan, unlike the
     * automatic overload below.
     */
    public static CleanResult smartClean(Path worldDir, boolean dryRun, boolean deepClean) { return clean(worldDir, dryRun, null, deepClean, false, true); }

    public static CleanResult clean(Path worldDir, boolean dryRun, Integer ageDaysOverride, boolean deepClean, boolean automatic) { return clean(worldDir, dryRun, ageDaysOverride, deepClean, automatic, false); }

    /**
     * There are three modes. Manual makes every candidate eligible, with no file cap and no
     * deletion deadline. Automatic and smartOnly keep only auto-reclaimable candidates at or above
     * MIN_AUTO_SCORE, each with its own file cap and time budget. Only automatic also bounds the
     * scan.
     */
    private static CleanResult clean(Path worldDir, boolean dryRun, Integer ageDaysOverride, boolean deepClean, boolean automatic, boolean smartOnly) {
        long start = System.nanoTime();
        if (MaintenanceLockManager.isLocked()) {
            return new CleanResult(0, 0, 0, 0, elapsedMs(start), Set.of(), 0, false, "maintenance lock: " + MaintenanceLockManager.blockingSummary());
        }
        ScanResult scan = scan(worldDir, ageDaysOverride, deepClean, automatic);
        List<Candidate> candidates = scan.candidates();
        // before is the size of the eligible set before capping, using the same filter as the next
        // line.
        long before = (automatic || smartOnly ? candidates.stream().filter(c -> c.autoReclaimable() && c.smartScore() >= CacheConfig.MIN_AUTO_SCORE.get()) : candidates.stream()).mapToLong(Candidate::size).sum();

        // && binds tighter than ||, so a candidate passes either in manual mode or when it meets
        // the smart test.
        List<Candidate> eligible = candidates.stream().filter(c -> !automatic && !smartOnly || (c.autoReclaimable() && c.smartScore() >= CacheConfig.MIN_AUTO_SCORE.get())).toList();
        // A dry run only logs each eligible file and reports before as both before and after.
        // folders holds parent folder names, not full paths, so folders with the same name merge.
        if (dryRun) {
            LinkedHashSet<String> folders = new LinkedHashSet<>();
            for (Candidate candidate : eligible) { folders.add(parentName(candidate.path())); CacheCleanerLogger.log(CacheCleanerLogger.Level.INFO, "DRY_RUN", candidate.size(), candidate.path().toString()); }
            return new CleanResult(0, 0, before, before, elapsedMs(start), folders, 0, scan.truncated(), null);
        }
        if (candidates.isEmpty()) return new CleanResult(0, 0, 0, 0, elapsedMs(start), Set.of(), 0, scan.truncated(), null);

        // automatic is tested before smartOnly when choosing the cap.
        int maxFiles = !automatic && !smartOnly ? Integer.MAX_VALUE : automatic ? CacheConfig.effectiveMaxCleanupFiles() : CacheConfig.MAX_SMART_CLEANUP_FILES.get();
        List<Candidate> selected = eligible.size() > maxFiles ? eligible.subList(0, maxFiles) : eligible;

        // Backups run before any deletion. A failure aborts the run, deletes nothing and reports
        // every selected file as skipped.
        String backupFailure = prepareBackups(worldDir, selected);
        if (backupFailure != null) {
            return new CleanResult(0, 0, before, before, elapsedMs(start), Set.of(), selected.size(), scan.truncated(), backupFailure);
        }
        // The deadline starts after backups, so archive time does not use up the deletion budget.
        long deletionDeadline = !automatic && !smartOnly ? Long.MAX_VALUE : System.nanoTime() + (automatic ? CacheConfig.effectiveCleanupBudgetMs() : CacheConfig.SMART_CLEANUP_TIME_BUDGET_MS.get()) * 1_000_000L;

        long freed = 0;
        int deleted = 0;
        int skipped = 0;
        Set<String> touchedFolders = new LinkedHashSet<>();
        Set<Path> emptyFolderCandidates = new LinkedHashSet<>();
        for (Candidate candidate : selected) {
            // On cancellation or timeout, all unprocessed selected files are counted, with at
            // least one. Example: 10 selected, 4 deleted and 1 skipped adds 5.
            if (!MaintenanceCoordinator.checkpoint()) { skipped += Math.max(1, selected.size() - deleted - skipped); break; }
            if (System.nanoTime() > deletionDeadline) { skipped += Math.max(1, selected.size() - deleted - skipped); break; }
            // The file is checked again right before deletion. A file rewritten since the scan no
            // longer matches its recorded size and modification time and is left alone.
            if (!FilesystemSafety.isSafeRegularFile(worldDir, candidate.path()) || !FilesystemSafety.unchanged(candidate.path(), candidate.size(), candidate.lastModified()) || isPathProtected(worldDir, candidate.path())) {
                skipped++;
                CacheCleanerLogger.log(CacheCleanerLogger.Level.WARN, "SKIP_CHANGED_OR_PROTECTED", candidate.size(), candidate.path().toString());
                continue;
            }
            try {
                Files.deleteIfExists(candidate.path());
                freed = safeAdd(freed, candidate.size());
                deleted++;
                touchedFolders.add(parentName(candidate.path()));
                // Parent folders are collected for the empty-folder pass that follows.
                if (candidate.path().getParent() != null) emptyFolderCandidates.add(candidate.path().getParent());
                CacheCleanerLogger.log(CacheCleanerLogger.Level.INFO, "DELETE", candidate.size(), candidate.path().toString());
            } catch (IOException ignored) {
                skipped++;
                CacheCleanerLogger.log(CacheCleanerLogger.Level.WARN, "DELETE_FAIL", candidate.size(), candidate.path().toString());
            }
        }
        // Empty folders are pruned only when enabled and not canceled, and they share the deletion
        // deadline.
        if (CacheConfig.DELETE_EMPTY_FOLDERS.get() && MaintenanceCoordinator.checkpoint()) deleteEmptyFolders(worldDir, emptyFolderCandidates, deletionDeadline);
        // after is derived by subtraction, not measured again. Example: 500 MB before and 120 MB
        // freed gives 380 MB.
        long after = Math.max(0, before - freed);
        // Example: 40 candidates, 30 eligible and 20 selected add 10 capped plus 10 ineligible to
        // skipped, and the result is marked truncated.
        int unselected = Math.max(0, eligible.size() - selected.size()) + Math.max(0, candidates.size() - eligible.size());
        return new CleanResult(freed, deleted, before, after, elapsedMs(start), touchedFolders, skipped + unselected, scan.truncated() || unselected > 0, null);
    }

    /**
     * Returns null on success or when nothing qualifies, otherwise a reason that clean reports. It
     * writes one ZIP holding each large candidate under its world-relative path, followed by a
     * manifest with the size and SHA-256 of each entry, which restore later requires.
     */
    private static String prepareBackups(Path worldDir, List<Candidate> candidates) {
        if (!CacheConfig.ENABLE_BACKUP.get()) return null;
        // Only files larger than 10 MiB are archived
        List<Candidate> big = candidates.stream().filter(c -> c.size() > CacheConfig.BACKUP_THRESHOLD_BYTES).toList();
        if (big.isEmpty()) return null;
        try {
            Path root = worldDir.toAbsolutePath().normalize();
            Path backupRoot = root.resolve("cache_backup").normalize();
            // Ensures the resolved backup folder stays inside the world before anything is
            // created.
            if (!backupRoot.startsWith(root)) return "invalid backup root";
            Files.createDirectories(backupRoot);
            String stamp = LocalDateTime.now().format(BACKUP_TIME);
            if (!CacheConfig.COMPRESS_BACKUP.get()) CacheCleanerLogger.log(CacheCleanerLogger.Level.WARN, "BACKUP_FORMAT_MIGRATION", 0L, "compressBackup=false is deprecated in 1.2.1; ZIP backups are enforced for transactional restore safety");
            Path zipPath = uniqueBackupPath(backupRoot, stamp);
            // If an exception or cancellation happens before the manifest is written, the finally
            // block deletes the partial ZIP. An archive without a manifest is therefore not left
            // behind.
            boolean success = false;
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipPath))) {
                BackupManifest manifest = new BackupManifest();
                manifest.mod = CacheCleanerMod.MOD_ID; manifest.version = CacheCleanerMod.VERSION; manifest.minecraftVersion = "1.21.1"; manifest.timestamp = Instant.now().toString(); manifest.reason = "cleanup";
                MessageDigest digest = sha256();
                for (Candidate candidate : big) {
                    // Cancellation and changed files become IOExceptions, so the catch below
                    // returns a failure and clean deletes nothing.
                    if (!MaintenanceCoordinator.checkpoint()) throw new IOException("maintenance canceled");
                    if (!FilesystemSafety.unchanged(candidate.path(), candidate.size(), candidate.lastModified())) throw new IOException("candidate changed before backup: " + candidate.path());
                    String entryName = relative(root, candidate.path());
                    zip.putNextEntry(new ZipEntry(entryName));
                    // One digest is reused across entries and reset before each file.
                    digest.reset();
                    long written = copyWithDigest(candidate.path(), zip, digest);
                    zip.closeEntry();
                    // A file that grew or shrank while being read fails the whole backup.
                    if (written != candidate.size()) throw new IOException("size changed during backup: " + candidate.path());
                    ManifestEntry entry = new ManifestEntry();
                    // hex gives 64 lowercase characters for SHA-256, the exact length
                    // validateBackupArchive requires.
                    entry.path = entryName; entry.size = written; entry.sha256 = hex(digest.digest());
                    manifest.entries.add(entry); manifest.files++; manifest.bytes = safeAdd(manifest.bytes, written);
                }
                // The manifest goes last, once every entry and its checksum are known.
                zip.putNextEntry(new ZipEntry("manifest.json"));
                zip.write(GSON.toJson(manifest).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                success = true;
            } finally {
                if (!success) Files.deleteIfExists(zipPath);
            }
            // Retention runs after the archive is closed and is given the new path so it can spare
            // that archive.
            applyBackupRetention(backupRoot, zipPath);
            return null;
        } catch (IOException e) {
            CacheCleanerLogger.log(CacheCleanerLogger.Level.ERROR, "BACKUP_RUN_FAIL", 0L, worldDir.toString());
            return "backup failed: " + e.getMessage();
        }
    }

    public static Map<String, ModSummary> summarizeByMod(Path worldDir, boolean deepClean) { return summarizeByMod(scan(worldDir, null, deepClean, false)); }
    /**
     * Groups by provider. reclaimableBytes counts auto-reclaimable candidates whatever their
     * score, and smartScore is the maximum. Example: 10 bytes reclaimable at score 40 and 30 bytes
     * not reclaimable at score 70 give 2 files, 10 reclaimable, 40 total and score 70.
     */
    public static Map<String, ModSummary> summarizeByMod(ScanResult scan) {
        Map<String, ModSummary> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Candidate candidate : scan.candidates()) {
            String id = candidate.provider();
            ModSummary current = result.getOrDefault(id, new ModSummary(id, 0, 0, 0, 0));
            long safe = candidate.autoReclaimable() ? candidate.size() : 0;
            result.put(id, new ModSummary(id, current.files() + 1, safe + current.reclaimableBytes(), current.totalBytes() + candidate.size(), Math.max(current.smartScore(), candidate.smartScore())));
        }
        return Map.copyOf(result);
    }
    public record ModSummary(String modId, long files, long reclaimableBytes, long totalBytes, int smartScore) {}
    /**
     * Same grouping as the Path overload, but it reuses an existing scan. worldDir must be the
     * directory that was scanned so relative paths line up.
     */
    public static Map<String, DimensionSummary> summarizeByDimension(ScanResult scan, Path worldDir) {
        Map<String, int[]> files = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, long[]> bytes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Candidate candidate : scan.candidates()) {
            String dim = detectDimension(relative(worldDir, candidate.path()).split("/"));
            files.computeIfAbsent(dim, n -> new int[2])[0]++;
            bytes.computeIfAbsent(dim, n -> new long[2])[0] = safeAdd(bytes.get(dim)[0], candidate.size());
            if (candidate.autoReclaimable() && candidate.smartScore() >= CacheConfig.MIN_AUTO_SCORE.get()) { files.get(dim)[1]++; bytes.get(dim)[1] = safeAdd(bytes.get(dim)[1], candidate.size()); }
        }
        Map<String, DimensionSummary> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (var entry : files.entrySet()) { long[] b = bytes.get(entry.getKey()); result.put(entry.getKey(), new DimensionSummary(entry.getKey(), entry.getValue()[0], b[0], b[1], entry.getValue()[1], b[1])); }
        return Map.copyOf(result);
    }
    /**
     * One manual, non-deep scan feeds the report, the per-provider summary and the smart total, so
     * the tree is walked only once.
     */
    public static DashboardData dashboard(Path worldDir) {
        ScanResult scan = scan(worldDir, null, false, false);
        ReportResult report = reportFromScan(worldDir, scan);
        Map<String, ModSummary> mods = summarizeByMod(scan);
        long smartReclaimable = scan.candidates().stream().filter(c -> c.autoReclaimable() && c.smartScore() >= CacheConfig.MIN_AUTO_SCORE.get()).mapToLong(Candidate::size).sum();
        return new DashboardData(report, mods, smartReclaimable);
    }
    /**
     * Same grouping as report, but it reuses the scan and returns immutable copies.
     */
    public static ReportResult reportFromScan(Path worldDir, ScanResult scan) {
        Map<String, Long> byArea = new TreeMap<>(String.CASE_INSENSITIVE_ORDER), byDimension = new TreeMap<>(String.CASE_INSENSITIVE_ORDER), byNamespace = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Path root = worldDir.toAbsolutePath().normalize();
        for (Candidate c : scan.candidates()) { String rel = relative(root, c.path()); String[] parts = rel.split("/"); String area = parts.length == 0 || parts[0].isBlank() ? "root" : parts[0]; byArea.merge(area, c.size(), Long::sum); byDimension.merge(detectDimension(parts), c.size(), Long::sum); byNamespace.merge(detectNamespace(parts), c.size(), Long::sum); }
        return new ReportResult(scan, Map.copyOf(byArea), Map.copyOf(byDimension), Map.copyOf(byNamespace));
    }

    public record DashboardData(ReportResult report, Map<String, ModSummary> mods, long smartReclaimableBytes) {}

    /**
     * Lists only regular .zip files directly inside cache_backup, in descending name order. Since
     * names start with the yyyyMMdd-HHmmss stamp, archives from different seconds come newest
     * first. An I/O error yields an empty list.
     */
    public static List<Path> listBackups(Path worldDir) {
        Path root = worldDir.resolve("cache_backup");
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) return List.of();
        try (Stream<Path> stream = Files.list(root)) {
            return stream.filter(p -> p.getFileName().toString().endsWith(".zip"))
                    .filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
                    .sorted(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed()).toList();
        } catch (IOException e) { return List.of(); }
    }

    /**
     * Reports every outcome as a status string instead of throwing. Order: validate, extract to
     * staging with checksums, move existing targets to rollback, then move staged files into
     * place.
     */
    public static String restoreBackup(Path worldDir, Path backupZip, boolean dryRun) {
        Path root = worldDir.toAbsolutePath().normalize();
        Path backupRoot = root.resolve("cache_backup").normalize();
        Path zip = backupZip.toAbsolutePath().normalize();
        // The archive must sit under this world's cache_backup folder and be a regular file, not a
        // link.
        if (!zip.startsWith(backupRoot) || !Files.isRegularFile(zip, LinkOption.NOFOLLOW_LINKS)) {
            return "invalid backup archive";
        }

        BackupValidation validation;
        try {
            // Validation reads the whole archive once before anything in the world is touched.
            validation = validateBackupArchive(root, zip);
        } catch (IOException e) {
            return "restore validation failed: " + e.getMessage();
        }
        // A dry run reports file count and total size from the validated manifest only.
        if (dryRun) {
            return "restore preview: " + validation.entries.size() + " file(s), " + formatBytes(validation.totalBytes);
        }

        // Random names keep concurrent or leftover workspaces apart. Both folders live under
        // cache_backup, which scans treat as protected.
        Path staging = backupRoot.resolve(".restore-" + UUID.randomUUID()).normalize();
        Path rollback = backupRoot.resolve(".rollback-" + UUID.randomUUID()).normalize();
        List<ManifestEntry> staged = new ArrayList<>();
        List<ManifestEntry> committed = new ArrayList<>();
        boolean rollbackFailed = false;
        try {
            if (!FilesystemSafety.isSafeTargetPath(root, staging) || !FilesystemSafety.isSafeTargetPath(root, rollback)) {
                return "unsafe restore workspace";
            }
            Files.createDirectories(staging);
            Files.createDirectories(rollback);

            // Extract and verify every entry into the staging area first
            try (ZipInputStream input = new ZipInputStream(Files.newInputStream(zip))) {
                ZipEntry entry;
                while ((entry = input.getNextEntry()) != null) {
                    // manifest.json was already parsed during validation.
                    if (entry.isDirectory() || entry.getName().equals("manifest.json")) continue;
                    if (!MaintenanceCoordinator.checkpoint()) return "restore canceled";
                    // Every archive entry must appear in the validated manifest.
                    ManifestEntry expected = validation.entriesByPath.get(entry.getName());
                    if (expected == null) return "manifest mismatch: " + entry.getName();
                    Path stagedTarget = staging.resolve(entry.getName()).normalize();
                    // Rejects entry names that normalize to a location outside staging.
                    if (!stagedTarget.startsWith(staging)) return "unsafe staging target: " + entry.getName();
                    Files.createDirectories(stagedTarget.getParent());
                    MessageDigest digest = sha256();
                    // Reads exactly the manifest size and fails if the entry is shorter or longer.
                    long bytes = copyWithDigestLimited(input, stagedTarget, digest, expected.size, validation.totalBytes);
                    if (bytes != expected.size || !expected.sha256.equalsIgnoreCase(hex(digest.digest()))) {
                        return "checksum validation failed for " + entry.getName();
                    }
                    staged.add(expected);
                }
            }
            // Confirms each manifest entry was actually found and staged.
            if (staged.size() != validation.entries.size()) return "restore staging incomplete";

            // Move existing files aside so they can be put back on failure
            for (ManifestEntry entry : staged) {
                if (!MaintenanceCoordinator.checkpoint()) throw new IOException("restore canceled");
                // Each target is checked again against the root and protection rules before
                // anything is moved.
                Path target = root.resolve(entry.path).normalize();
                if (!FilesystemSafety.isSafeTargetPath(root, target) || isPathProtected(root, target)) {
                    return "unsafe restore target: " + entry.path;
                }
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    Path old = rollback.resolve(entry.path).normalize();
                    Files.createDirectories(old.getParent());
                    Files.move(target, old, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // Commit phase: an atomic move is tried first, with a plain move as fallback.
            // committed records which targets now hold restored data so a failure can remove them.
            for (ManifestEntry entry : staged) {
                if (!MaintenanceCoordinator.checkpoint()) throw new IOException("restore canceled");
                Path stagedTarget = staging.resolve(entry.path).normalize();
                Path target = root.resolve(entry.path).normalize();
                Files.createDirectories(target.getParent());
                try { Files.move(stagedTarget, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
                catch (AtomicMoveNotSupportedException ex) { Files.move(stagedTarget, target, StandardCopyOption.REPLACE_EXISTING); }
                committed.add(entry);
            }
            // On success, the saved originals and the staging copies are discarded.
            deleteTree(rollback);
            deleteTree(staging);
            return "restore completed: " + validation.entries.size() + " file(s), " + formatBytes(validation.totalBytes);
        } catch (IOException e) {
            try {
                for (ManifestEntry entry : committed) Files.deleteIfExists(root.resolve(entry.path).normalize());
                for (ManifestEntry entry : staged) {
                    Path target = root.resolve(entry.path).normalize();
                    Path old = rollback.resolve(entry.path).normalize();
                    if (Files.exists(old, LinkOption.NOFOLLOW_LINKS)) {
                        Files.createDirectories(target.getParent());
                        Files.move(old, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } catch (IOException rollbackError) {
                rollbackFailed = true;
                CacheCleanerLogger.log(CacheCleanerLogger.Level.ERROR, "RESTORE_ROLLBACK_FAIL", 0L, rollbackError.toString());
            }
            // files that could not be put back stay in the rollback folder
            if (!rollbackFailed) deleteTree(rollback);
            deleteTree(staging);
            return "restore failed: " + e.getMessage();
        } finally {
            if (!rollbackFailed) deleteTree(rollback);
            deleteTree(staging);
        }
    }

    /**
     * Deletes best-effort. Reverse path order removes children before their parents, and
     * individual failures are ignored.
     */
    private static void deleteTree(Path root) {
        if (root == null || !Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> walk = Files.walk(root)) {
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try { Files.deleteIfExists(path); } catch (IOException ignored) {}
            });
        } catch (IOException ignored) {}
    }

    /**
     * The first pass collects entry names and parses the manifest, rejecting unsafe or protected
     * entry paths. The manifest then has to stay within the configured file and byte limits and
     * match the archive entry for entry. Each entry needs a path, a 64-character hash and a
     * non-negative size.
     */
    private static BackupValidation validateBackupArchive(Path root, Path zip) throws IOException {
        BackupManifest manifest = null;
        List<String> entryNames = new ArrayList<>();
        long totalBytes = 0L;
        try (ZipInputStream input = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                if (entry.getName().equals("manifest.json")) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    input.transferTo(buffer);
                    manifest = GSON.fromJson(buffer.toString(StandardCharsets.UTF_8), BackupManifest.class);
                } else {
                    Path target = root.resolve(entry.getName()).normalize();
                    if (!FilesystemSafety.isSafeTargetPath(root, target) || isPathProtected(root, target)) return invalidValidation("unsafe archive path: " + entry.getName());
                    entryNames.add(entry.getName());
                }
            }
        }
        if (manifest == null || manifest.entries == null) return invalidValidation("archive manifest is missing");
        if (manifest.entries.size() > CacheConfig.MAX_RESTORE_FILES.get()) return invalidValidation("restore file limit exceeded");
        if (manifest.entries.size() != entryNames.size()) return invalidValidation("archive/manifest entry count mismatch");
        Map<String, ManifestEntry> byPath = new LinkedHashMap<>();
        for (ManifestEntry entry : manifest.entries) {
            if (entry == null || entry.path == null || entry.sha256 == null || entry.sha256.length() != 64 || entry.size < 0) return invalidValidation("invalid manifest entry");
            Path target = root.resolve(entry.path).normalize();
            if (!FilesystemSafety.isSafeTargetPath(root, target) || isPathProtected(root, target)) return invalidValidation("unsafe manifest path: " + entry.path);
            if (byPath.put(entry.path, entry) != null) return invalidValidation("duplicate manifest path: " + entry.path);
            totalBytes = safeAdd(totalBytes, entry.size);
            // The running total is checked after each entry, and safeAdd saturates rather than
            // wrapping.
            if (totalBytes > CacheConfig.MAX_RESTORE_BYTES.get()) return invalidValidation("restore byte limit exceeded");
        }
        if (!byPath.keySet().containsAll(entryNames) || byPath.size() != entryNames.size()) return invalidValidation("archive entries differ from manifest");
        return new BackupValidation(new ArrayList<>(byPath.values()), byPath, totalBytes);
    }

    /**
     * Always throws. The return type lets callers write return invalidValidation(...).
     */
    private static BackupValidation invalidValidation(String message) throws IOException { throw new IOException(message); }

    /**
     * Tries backup-stamp.zip, then suffixes -1 up to -9999 while the name is taken.
     */
    private static Path uniqueBackupPath(Path backupRoot, String stamp) {
        Path candidate = backupRoot.resolve("backup-" + stamp + ".zip");
        for (int i = 1; Files.exists(candidate, LinkOption.NOFOLLOW_LINKS) && i < 10_000; i++) {
            candidate = backupRoot.resolve("backup-" + stamp + "-" + i + ".zip");
        }
        return candidate;
    }

    /**
     * Walks archives from newest to oldest by modification time, and an unreadable time sorts as
     * oldest. An archive is kept while its index is below MAX_BACKUP_COUNT, it is younger than
     * MAX_BACKUP_AGE_DAYS and the kept total stays within MAX_BACKUP_SIZE_GB; a limit of zero or
     * less means unlimited.
     */
    private static void applyBackupRetention(Path backupRoot, Path fresh) {
        try (Stream<Path> stream = Files.list(backupRoot)) {
            // Newest archives first
            List<Path> archives = stream.filter(p -> p.getFileName().toString().endsWith(".zip"))
                    .filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
                    .sorted(Comparator.comparing((Path p) -> {
                        try { return Files.getLastModifiedTime(p, LinkOption.NOFOLLOW_LINKS).toMillis(); }
                        catch (IOException ignored) { return 0L; }
                    }).reversed()).toList();
            // Example: an age limit of 14 days gives a cutoff of now minus 1,209,600,000 ms.
            long cutoff = System.currentTimeMillis() - CacheConfig.MAX_BACKUP_AGE_DAYS.get() * 24L * 60L * 60L * 1000L;
            int keep = CacheConfig.MAX_BACKUP_COUNT.get();
            long maxBytes = CacheConfig.MAX_BACKUP_SIZE_GB.get() <= 0 ? Long.MAX_VALUE : CacheConfig.MAX_BACKUP_SIZE_GB.get() * 1024L * 1024L * 1024L;
            long retainedBytes = 0;
            // Example: keep 3, cap 2 GB, four 1 GB archives with the fresh one newest. Index 0 is
            // kept (1 GB) and index 1 is kept (2 GB). Index 2 would exceed the cap and is deleted,
            // and index 3 is deleted by the count limit.
            for (int i = 0; i < archives.size(); i++) {
                Path archive = archives.get(i);
                // An I/O error here ends the retention pass quietly, leaving any remaining
                // archives in place.
                long modified = Files.getLastModifiedTime(archive, LinkOption.NOFOLLOW_LINKS).toMillis();
                long size = Files.size(archive);
                // the archive just written is kept: the files it holds are deleted next
                boolean delete = !archive.equals(fresh) && (i >= keep || modified < cutoff || retainedBytes + size > maxBytes);
                if (delete) Files.deleteIfExists(archive);
                else retainedBytes = safeAdd(retainedBytes, size);
            }
        } catch (IOException ignored) {}
    }

    /**
     * Works through a list of folders. Deleting an empty folder queues its parent, so emptiness
     * spreads upward until a non-empty folder, the world root, the deadline or cancellation.
     * Example: after a/b/c.bin is deleted, a/b is removed, then a if it is empty.
     */
    private static void deleteEmptyFolders(Path worldDir, Set<Path> candidates, long deadlineNanos) {
        LinkedHashSet<Path> pending = new LinkedHashSet<>(candidates);
        while (!pending.isEmpty()) {
            if (!MaintenanceCoordinator.checkpoint() || System.nanoTime() > deadlineNanos) return;
            Path dir = pending.iterator().next();
            pending.remove(dir);
            try {
                // The world root is never removed, and folders outside it or reached through links
                // are skipped.
                if (dir.equals(worldDir.toAbsolutePath().normalize()) || !dir.toAbsolutePath().normalize().startsWith(worldDir.toAbsolutePath().normalize()) || !Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(dir)) continue;
                boolean empty; try (Stream<Path> children = Files.list(dir)) { empty = children.findAny().isEmpty(); }
                if (!empty) continue;
                Path parent = dir.getParent(); Files.deleteIfExists(dir); if (parent != null && !parent.equals(dir)) pending.add(parent);
            } catch (IOException ignored) {}
        }
    }

    /**
     * Fails closed: any exception counts as protected. Rules, in order: outside the root or a
     * link; the root itself; a component in ALWAYS_PROTECTED; a configured prefix; any .mca file;
     * a path registered through CacheCleanerAPI.
     */
    public static boolean isPathProtected(Path worldDir, Path path) {
        try {
            Path root = worldDir.toAbsolutePath().normalize();
            Path normalized = path.toAbsolutePath().normalize();
            if (!normalized.startsWith(root) || Files.isSymbolicLink(normalized)) return true;
            Path rel = root.relativize(normalized);
            if (rel.getNameCount() == 0) return true;
            String relativeLower = rel.toString().replace('\\', '/').toLowerCase(Locale.ROOT);
            for (Path component : rel) if (ALWAYS_PROTECTED.contains(component.toString().toLowerCase(Locale.ROOT))) return true;
            // Configured entries are lowercased, switched to forward slashes and stripped of
            // repeated slashes. Example: "Data//MyMod" protects data/mymod and data/mymod/x.dat
            // but not data/mymod2/x.dat.
            if (CacheConfig.PROTECTED_PATHS.get().stream().map(v -> v.replace('\\', '/').toLowerCase(Locale.ROOT).replaceAll("/+", "/")).anyMatch(v -> relativeLower.equals(v) || relativeLower.startsWith(v + "/"))) return true;
            Path fileName = normalized.getFileName(); if (fileName != null && fileName.toString().toLowerCase(Locale.ROOT).endsWith(".mca")) return true;
            // Registered paths use Path.startsWith, which matches whole components and does not
            // lowercase.
            for (Path registered : CacheCleanerAPI.protectedPaths().values()) if (rel.startsWith(registered)) return true;
            return false;
        } catch (Exception e) { return true; }
    }

    /**
     * Forward slashes on every platform let callers split on "/". A path outside the root yields
     * ".." segments.
     */
    private static String relative(Path worldDir, Path path) { return worldDir.toAbsolutePath().normalize().relativize(path.toAbsolutePath().normalize()).toString().replace('\\', '/'); }
    /**
     * Returns only the immediate folder name, or an empty string at the top.
     */
    private static String parentName(Path path) { Path parent = path.getParent(); return parent == null || parent.getFileName() == null ? "" : parent.getFileName().toString(); }
    private static long elapsedMs(long startNanos) { return Math.max(0, (System.nanoTime() - startNanos) / 1_000_000L); }
    /**
     * Gives 0 for links, directories or unreadable files so protected totals never fail.
     */
    private static long safeFileSize(Path path) { try { return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) ? Math.max(0, Files.size(path)) : 0; } catch (IOException e) { return 0; } }
    // Adds only positive amounts and saturates at Long.MAX_VALUE on overflow
    private static long safeAdd(long a, long b) { if (b <= 0) return a; long r = a + b; return r < 0 ? Long.MAX_VALUE : r; }
    /**
     * Wraps the checked exception so callers deal with IOException only.
     */
    private static MessageDigest sha256() throws IOException { try { return MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) { throw new IOException("SHA-256 unavailable", e); } }
    /**
     * Caps each read at the bytes still expected, then requires end of stream. Example: an
     * expected 100,000 bytes reads 65,536 and then 34,464, after which read() must return -1 or
     * the entry is rejected.
     */
    private static long copyWithDigestLimited(InputStream in, Path target, MessageDigest digest, long expectedSize, long maxTotalBytes) throws IOException {
        if (expectedSize < 0 || maxTotalBytes < 0 || expectedSize > maxTotalBytes) throw new IOException("restore byte limit exceeded");
        long total = 0;
        try (OutputStream out = Files.newOutputStream(target)) {
            byte[] buffer = new byte[65536];
            while (total < expectedSize) {
                if (!MaintenanceCoordinator.checkpoint()) throw new IOException("maintenance canceled");
                int wanted = (int) Math.min(buffer.length, expectedSize - total);
                int read = in.read(buffer, 0, wanted);
                if (read < 0) throw new IOException("unexpected end of backup entry");
                digest.update(buffer, 0, read); out.write(buffer, 0, read); total += read;
                if (total > maxTotalBytes) throw new IOException("restore byte limit exceeded");
            }
            if (in.read() != -1) throw new IOException("backup entry exceeds manifest size");
        }
        return total;
    }
    private static long copyWithDigest(Path source, OutputStream out, MessageDigest digest) throws IOException { try (InputStream in = Files.newInputStream(source)) { return copyWithDigest(in, out, digest); } }
    private static long copyWithDigest(InputStream in, Path target, MessageDigest digest) throws IOException { try (OutputStream out = Files.newOutputStream(target)) { return copyWithDigest(in, out, digest); } }
    /**
     * Copies until end of stream, feeding the digest and the output with the same bytes and
     * keeping a saturating byte count.
     */
    private static long copyWithDigest(InputStream in, OutputStream out, MessageDigest digest) throws IOException {
        byte[] buffer = new byte[65_536]; long total = 0; int read;
        while ((read = in.read(buffer)) != -1) {
            if (read == 0) continue;
            digest.update(buffer, 0, read);
            out.write(buffer, 0, read);
            total = safeAdd(total, read);
        }
        return total;
    }
    /**
     * Two lowercase hex digits per byte, so a 32-byte SHA-256 gives the 64 characters validation
     * expects.
     */
    private static String hex(byte[] bytes) { StringBuilder result = new StringBuilder(bytes.length * 2); for (byte b : bytes) result.append(String.format(Locale.ROOT, "%02x", b)); return result.toString(); }

    /**
     * Uses binary units with two decimals. Example: 1536 gives "1.50 KB", and 1023 stays "1023 B".
     */
    public static String formatBytes(long bytes) {
        if (bytes >= 1024L * 1024L * 1024L) return String.format(Locale.ROOT, "%.2f GB", bytes / 1073741824.0F);
        if (bytes >= 1024L * 1024L) return String.format(Locale.ROOT, "%.2f MB", bytes / 1048576.0F);
        if (bytes >= 1024L) return String.format(Locale.ROOT, "%.2f KB", bytes / 1024.0F);
        return bytes + " B";
    }

    /**
     * Serialized by Gson as manifest.json. Validation relies only on entries; files and bytes are
     * informational totals.
     */
    private static final class BackupManifest { String mod; String version; String minecraftVersion = "1.21.1"; String timestamp; String reason; int files; long bytes; List<ManifestEntry> entries = new ArrayList<>(); }
    /**
     * path is world-relative with forward slashes, as produced by relative, and doubles as the ZIP
     * entry name.
     */
    private static final class ManifestEntry { String path; long size; String sha256; }
    /**
     * entriesByPath is keyed by archive entry name and keeps manifest order; totalBytes is the
     * checked sum of entry sizes.
     */
    private record BackupValidation(List<ManifestEntry> entries, Map<String, ManifestEntry> entriesByPath, long totalBytes) {}
}
