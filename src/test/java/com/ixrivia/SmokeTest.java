package com.ixrivia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmokeTest {
    @TempDir
    Path dir;

    @AfterEach
    void stop() {
        TestHost.stop();
    }

    @Test
    void cleanRemovesOldCandidates() {
        Path world = TestHost.world(dir);
        TestHost.start(world);
        String out = TestHost.run("/clearcache", "Folders");
        assertTrue(out.contains("3 files deleted"), out);
        assertFalse(Files.exists(world.resolve("DIM-1/cache/big.cache")));
        assertTrue(Files.exists(world.resolve("level.dat")));
    }
}
