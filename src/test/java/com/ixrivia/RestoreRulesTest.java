/*
 * Each test starts a server on a fresh world from TestHost.world, writes a zip archive by hand
 * into a folder of that world and passes it to CacheCleanerUtil.restoreBackup. The returned
 * message string and the files left on disk are both checked. Every archive carries a
 * manifest.json listing each entry's path, size and SHA-256 hex digest, so single fields can be
 * made wrong on purpose. The restore limits are shared config, so any test that lowers them relies
 * on the teardown to reset them.
 */
package com.ixrivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Restore validation on hand-made archives (manifest, counts, checksums, paths, limits) and rollback. */
class RestoreRulesTest {
    @TempDir
    Path dir;
    private Path world;

    @BeforeEach
    void start() {
        world = TestHost.world(dir);
        TestHost.start(world);
    }

    @AfterEach
    void stop() {
        // Resets the two limits that invalidArchivesAreRefused lowers; 2_147_483_648 bytes is
        // 2^31, i.e. 2 GiB.
        CacheConfig.MAX_RESTORE_FILES.set(10_000);
        CacheConfig.MAX_RESTORE_BYTES.set(2_147_483_648L);
        TestHost.stop();
    }

    /**
     * Reads the arguments as path, content pairs; content is a byte[] or a String stored as UTF-8,
     * so "restored" becomes 8 bytes. The LinkedHashMap keeps the given order, so the zip and the
     * manifest list entries alike, and a repeated path replaces the earlier one.
     */
    private static Map<String, byte[]> files(Object... pairs) {
        Map<String, byte[]> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1] instanceof byte[] b ? b : ((String) pairs[i + 1]).getBytes(StandardCharsets.UTF_8));
        return map;
    }

    /**
     * One MessageDigest serves every entry because digest() resets it after each call; one entry
     * yields {"entries":[{"path":"cache/r.cache","size":8,"sha256":"<hex>"}]}.
     */
    private static String manifest(Map<String, byte[]> entries) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        return entries.entrySet().stream().map(e -> "{\"path\":\"" + e.getKey() + "\",\"size\":" + e.getValue().length + ",\"sha256\":\""
                + HexFormat.of().formatHex(sha.digest(e.getValue())) + "\"}")
                .collect(Collectors.joining(",", "{\"entries\":[", "]}"));
    }

    /**
     * Builds world/<folder>/backup-test.zip with the data entries first and manifest.json last, or
     * no manifest when it is null. The try block closes the stream, finishing the zip before
     * restoreBackup reads it.
     */
    private String restore(String folder, String manifest, Map<String, byte[]> entries, boolean dryRun) throws Exception {
        Path zip = world.resolve(folder).resolve("backup-test.zip");
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
            }
            if (manifest != null) {
                out.putNextEntry(new ZipEntry("manifest.json"));
                out.write(manifest.getBytes(StandardCharsets.UTF_8));
            }
        }
        return CacheCleanerUtil.restoreBackup(world, zip, dryRun);
    }

    /**
     * The normal case: the cache_backup folder, a manifest matching the entries, and a real, not
     * dry, run.
     */
    private String restore(Map<String, byte[]> entries) throws Exception {
        return restore("cache_backup", manifest(entries), entries, false);
    }

    @Test
    void validArchiveRestoresAndDryRunOnlyPreviews() throws Exception {
        Map<String, byte[]> one = files("cache/r.cache", "restored");
        assertEquals("restore preview: 1 file(s), 8 B", restore("cache_backup", manifest(one), one, true));
        assertFalse(Files.exists(world.resolve("cache/r.cache")));
        assertEquals("restore completed: 1 file(s), 8 B", restore(one));
        assertEquals("restored", Files.readString(world.resolve("cache/r.cache")));
        // The same valid archive placed outside cache_backup is refused as a whole, not reported
        // as a validation failure.
        assertEquals("invalid backup archive", restore("elsewhere", manifest(one), one, false));
    }

    @Test
    void invalidArchivesAreRefused() throws Exception {
        Map<String, byte[]> one = files("cache/r.cache", "restored");
        Map<String, byte[]> two = files("cache/r.cache", "restored", "tmp/s.tmp", "second");
        String v = "restore validation failed: ";
        assertEquals(v + "archive manifest is missing", restore("cache_backup", null, one, false));
        // The manifest lists two entries while the zip holds one.
        assertEquals(v + "archive/manifest entry count mismatch", restore("cache_backup", manifest(two), one, false));
        assertEquals(v + "unsafe archive path: ../x.cache", restore(files("../x.cache", "x")));
        assertEquals(v + "unsafe archive path: level.dat", restore(files("level.dat", "x")));
        // Both contents are 8 bytes, so only the SHA-256 digest differs from what the zip holds.
        assertEquals("checksum validation failed for cache/r.cache", restore("cache_backup", manifest(files("cache/r.cache", "RESTORED")), one, false));
        assertFalse(Files.exists(world.resolve("cache/r.cache")));
        assertFalse(Files.exists(dir.resolve("x.cache")));
        // level.dat still has the 100 bytes TestHost.world gave it, so the refused archive
        // overwrote nothing.
        assertEquals(100, Files.size(world.resolve("level.dat")));
        // The symlink lies inside the world but points outside it, so a path through it must be
        // refused.
        Files.createSymbolicLink(world.resolve("linked"), Files.createDirectories(dir.resolve("elsewhere")));
        assertEquals(v + "unsafe archive path: linked/r.cache", restore(files("linked/r.cache", "x")));
        assertFalse(Files.exists(dir.resolve("elsewhere/r.cache")));
        CacheConfig.MAX_RESTORE_FILES.set(1);
        assertEquals(v + "restore file limit exceeded", restore(two));
        CacheConfig.MAX_RESTORE_FILES.set(10_000);
        CacheConfig.MAX_RESTORE_BYTES.set(1_048_576L);
        // 1_048_577 bytes is one byte over the 1 MiB limit set above.
        assertEquals(v + "restore byte limit exceeded", restore(files("cache/big.cache", new byte[1_048_577])));
        assertFalse(Files.exists(world.resolve("tmp/s.tmp")) || Files.exists(world.resolve("cache/big.cache")));
    }

    @Test
    void failedCommitRollsBackExistingFiles() throws Exception {
        // Both entries target the world: cache/old.cache already holds "original", and blocker is
        // a plain file, so writing blocker/y.cache must fail after the first entry may have been
        // replaced.
        Files.writeString(world.resolve("cache/old.cache"), "original");
        Files.writeString(world.resolve("blocker"), "a file where a folder is needed");
        String result = restore(files("cache/old.cache", "from backup", "blocker/y.cache", "y"));
        assertTrue(result.startsWith("restore failed: "), result);
        assertEquals("original", Files.readString(world.resolve("cache/old.cache")));
        // After the failure only the archive itself remains in cache_backup.
        try (var left = Files.list(world.resolve("cache_backup"))) {
            assertEquals(List.of("backup-test.zip"), left.map(p -> p.getFileName().toString()).toList());
        }
    }
}
