/*
 * Pins down the rules that decide whether a file under a world becomes a cleanup candidate, and at
 * which SafetyLevel and score. Some tests call CacheClassifier.classify directly and compare its
 * "LEVEL score" string, while others run CacheCleanerUtil.scan and compare the sorted
 * world-relative paths of its candidates. Settings changed through TestHost.set are undone by
 * restoreConfig after each test, and API registrations are removed in finally blocks. The fixtures
 * cover configured extensions, deep-only extensions, protected names and paths, symbolic links,
 * nested providers and age cut-offs.
 */
package com.ixrivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrivia.api.CacheCleanerAPI;
import com.ixrivia.classification.CacheClassifier;
import com.ixrivia.classification.SafetyLevel;
import com.ixrivia.filesystem.FilesystemSafety;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules deciding what is a candidate: extensions, protected names and paths, providers, age cut-offs. */
class ClassificationRulesTest {
    @TempDir
    Path dir;

    @AfterEach
    void restore() {
        TestHost.restoreConfig();
        TestHost.stop();
    }

    /**
     * Joins level and score, for example "SAFE 100", so one assertEquals checks both; deep
     * switches on the extensions only deep cleaning accepts.
     */
    private String classify(Path root, String rel, boolean deep) {
        CacheClassifier.Result r = CacheClassifier.classify(root, root.resolve(rel), deep);
        return r.level() + " " + r.score();
    }

    /**
     * Relativizes each candidate and turns backslashes into slashes so expected lists match on
     * Windows too, and sorts them so scan order does not matter.
     */
    private List<String> candidates(Path world, Integer days, boolean deep) {
        return CacheCleanerUtil.scan(world, days, deep, false).candidates().stream()
                .map(c -> world.relativize(c.path()).toString().replace('\\', '/')).sorted().toList();
    }

    @Test
    void extensionsDecideLevelAndScore() {
        // This root is never created, so the results below come from the path alone.
        Path root = dir.resolve("w");
        assertEquals("SAFE 100", classify(root, "a/x.cache", false));
        assertEquals("PROBABLY_SAFE 85", classify(root, "a/x.tmp", false));
        // .mcc and .neoforge-tmp count only in deep mode, while .txt is not a candidate in either
        // mode.
        assertEquals("UNKNOWN 0", classify(root, "a/x.mcc", false));
        assertEquals("REVIEW 65", classify(root, "a/x.mcc", true));
        assertEquals("UNKNOWN 0", classify(root, "a/x.neoforge-tmp", false));
        assertEquals("PROBABLY_SAFE 85", classify(root, "a/x.neoforge-tmp", true));
        assertEquals("UNKNOWN 0", classify(root, "a/x.txt", true));
        // Listing .dat and .LOG as extensions to clean is not enough: such files stay PROTECTED
        // until risky extensions are allowed, and then only reach REVIEW 45.
        TestHost.set(CacheConfig.EXTENSIONS_TO_CLEAN, List.of(".cache", ".tmp", ".dat", ".LOG"));
        assertEquals("PROTECTED 0", classify(root, "a/x.dat", false));
        assertEquals("PROTECTED 0", classify(root, "a/x.log", false));
        TestHost.set(CacheConfig.ALLOW_RISKY_FILE_EXTENSIONS, true);
        assertEquals("REVIEW 45", classify(root, "a/x.dat", false));
        assertEquals("REVIEW 45", classify(root, "a/x.log", false));
    }

    @Test
    void protectedNamesAndPaths() throws Exception {
        Path world = TestHost.world(dir);
        TestHost.file(world, "mods/keep/a.cache", 10, 30);
        TestHost.file(world, "mods/keeper/a.cache", 10, 30);
        TestHost.file(world, "custom/b.cache", 10, 30);
        TestHost.file(world, "cache_backup/c.cache", 10, 30);
        TestHost.file(world, "x/y.mca", 10, 30);
        Path outside = TestHost.file(dir, "outside.cache", 10, 30);
        // One link is a file link to a file outside the world and the other a folder link to the
        // temp folder above it, so both lead out of the world.
        Files.createSymbolicLink(world.resolve("link.cache"), outside);
        Files.createSymbolicLink(world.resolve("linked"), dir);
        TestHost.start(world);
        // "mods/keep" is a path from the root, while the bare "keepme" is expected to protect a
        // folder of that name at any depth, as a/keepme/x.cache below shows.
        TestHost.set(CacheConfig.PROTECTED_PATHS, List.of("mods/keep", "keepme"));
        // level.dat, region files, session.lock and anything in cache_backup are protected by
        // built-in rules even when they carry a cache extension.
        for (String rel : List.of("level.dat", "region/r.0.0.mca", "session.lock", "cache_backup/c.cache", "a/keepme/x.cache"))
            assertEquals("PROTECTED 0", classify(world, rel, false), rel);
        assertEquals("PROTECTED 0", classify(world, "../outside.cache", false));
        // A path that passes through a linked folder is refused even though the file it reaches is
        // regular.
        assertFalse(FilesystemSafety.isSafeRegularFile(world, world.resolve("linked/outside.cache")));
        CacheCleanerAPI.registerProtectedPath("rules-test", Path.of("custom"));
        try {
            // isPathProtected covers configured paths, API-registered paths, built-in names,
            // linked files and paths outside the world alike.
            for (String rel : List.of("mods/keep/a.cache", "custom/b.cache", "x/y.mca", "level.dat", "cache_backup/c.cache", "link.cache", "../outside.cache"))
                assertTrue(CacheCleanerUtil.isPathProtected(world, world.resolve(rel)), rel);
            // mods/keep does not cover mods/keeper, so matching goes by whole path components
            // rather than string prefix.
            assertFalse(CacheCleanerUtil.isPathProtected(world, world.resolve("mods/keeper/a.cache")));
            // Only the three fixture candidates and mods/keeper/a.cache remain; nothing is reached
            // through the linked folder.
            assertEquals(List.of("DIM-1/cache/big.cache", "cache/old.cache", "mods/keeper/a.cache", "tmp/old.tmp"), candidates(world, null, false));
        } finally {
            CacheCleanerAPI.unregisterProtectedPath("rules-test");
        }
        // After unregistering, custom/b.cache is a candidate again.
        assertFalse(CacheCleanerUtil.isPathProtected(world, world.resolve("custom/b.cache")));
        assertTrue(candidates(world, null, false).contains("custom/b.cache"));
    }

    @Test
    void registeredProvidersWinOverExtension() {
        Path world = dir.resolve("world");
        // One provider per SafetyLevel, each on its own folder holding one .bin and one .cache
        // file.
        SafetyLevel[] levels = SafetyLevel.values();
        for (SafetyLevel level : levels) {
            TestHost.file(world, "p" + level + "/data.bin", 10, 30);
            TestHost.file(world, "p" + level + "/data.cache", 10, 30);
            CacheCleanerAPI.registerCacheProvider("mod" + level, "rules", Path.of("p" + level), level);
        }
        TestHost.start(world);
        try {
            // The provider's level overrides the extension in both directions: a .bin file becomes
            // SAFE 100, while a .cache file under a REVIEW provider drops to REVIEW 60.
            assertEquals("SAFE 100", classify(world, "pSAFE/data.bin", false));
            assertEquals("PROBABLY_SAFE 85", classify(world, "pPROBABLY_SAFE/data.bin", false));
            assertEquals("REVIEW 60", classify(world, "pREVIEW/data.cache", false));
            assertEquals("PROTECTED 0", classify(world, "pPROTECTED/data.cache", false));
            assertEquals("UNKNOWN 0", classify(world, "pUNKNOWN/data.cache", false));
            // Six candidates are three levels times two files; PROTECTED and UNKNOWN providers
            // keep even their .cache files out.
            assertEquals(List.of("pPROBABLY_SAFE/data.bin", "pPROBABLY_SAFE/data.cache", "pREVIEW/data.bin", "pREVIEW/data.cache",
                    "pSAFE/data.bin", "pSAFE/data.cache"), candidates(world, null, false));
            // Each candidate names the mod registered for its level, for example modSAFE for a
            // SAFE file.
            assertTrue(CacheCleanerUtil.scan(world, null, false, false).candidates().stream()
                    .allMatch(c -> c.provider().equals("mod" + c.safety())));
        } finally {
            for (SafetyLevel level : levels) CacheCleanerAPI.unregisterCacheProvider("mod" + level, "rules");
        }
    }

    @Test
    void mostSpecificProviderDecidesNestedPaths() {
        Path world = dir.resolve("world");
        // Each m gets one PROTECTED provider on m/keep, registered first, and four SAFE providers
        // on the enclosing m folder.
        for (int m = 0; m < 4; m++) {
            TestHost.file(world, "m" + m + "/keep/x.cache", 10, 30);
            CacheCleanerAPI.registerCacheProvider("inner" + m, "rules", Path.of("m" + m, "keep"), SafetyLevel.PROTECTED);
            for (int i = 0; i < 4; i++) CacheCleanerAPI.registerCacheProvider("outer" + m + i, "rules", Path.of("m" + m), SafetyLevel.SAFE);
        }
        TestHost.start(world);
        try {
            for (int m = 0; m < 4; m++) {
                assertEquals("inner" + m, CacheCleanerAPI.providerFor(world, world.resolve("m" + m + "/keep/x.cache")).orElseThrow().modId());
                // The deeper path wins over the four shallower providers, so the file stays
                // PROTECTED.
                assertEquals("PROTECTED 0", classify(world, "m" + m + "/keep/x.cache", false), "m" + m);
            }
        } finally {
            for (int m = 0; m < 4; m++) {
                CacheCleanerAPI.unregisterCacheProvider("inner" + m, "rules");
                for (int i = 0; i < 4; i++) CacheCleanerAPI.unregisterCacheProvider("outer" + m + i, "rules");
            }
        }
    }

    @Test
    void ageCutOffs() {
        Path world = dir.resolve("world");
        // The fourth argument is the file's age in days, so these files are half a day, 2, 5 and 8
        // days old.
        TestHost.file(world, "c/half-day.cache", 10, 0.5);
        TestHost.file(world, "c/two-days.cache", 10, 2);
        TestHost.file(world, "c/five-days.cache", 10, 5);
        TestHost.file(world, "c/eight-days.cache", 10, 8);
        TestHost.start(world);
        // The default cut-off leaves out the five-day file, so only eight-days.cache qualifies.
        assertEquals(List.of("c/eight-days.cache"), candidates(world, null, false));
        // A 3-day cut-off also lets in the five-day file.
        TestHost.set(CacheConfig.MAX_CACHE_AGE_DAYS, 3);
        assertEquals(List.of("c/eight-days.cache", "c/five-days.cache"), candidates(world, null, false));
        // The explicit 1-day argument overrides the configured 3 days and deletes the 8-, 5- and
        // 2-day files, leaving the half-day one.
        CacheCleanerUtil.CleanResult result = CacheCleanerUtil.clean(world, false, 1, false);
        assertEquals(3, result.filesDeleted());
        assertTrue(Files.exists(world.resolve("c/half-day.cache")));
        assertFalse(Files.exists(world.resolve("c/two-days.cache")));
    }
}
