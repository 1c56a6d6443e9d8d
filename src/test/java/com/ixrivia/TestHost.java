package com.ixrivia;

import host.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.common.ModConfigSpec.ConfigValue;
import net.neoforged.neoforge.common.NeoForge;

/** The launcher as the tests drive it: one game per test JVM, a server started on each test's world folder. */
final class TestHost {
    static final long DAY_MS = TimeUnit.DAYS.toMillis(1);
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    /**
     * Static fields initialise in textual order, so OUTPUT must come before this call, which
     * passes it to the launcher.
     */
    static final Launcher LAUNCHER = create();
    /** Every CacheCleanerEvent posted on the game bus; clear it before the action under test. */
    static final List<CacheCleanerEvent> EVENTS = new CopyOnWriteArrayList<>();
    private static final List<Runnable> UNDO = new ArrayList<>();

    static {
        NeoForge.EVENT_BUS.addListener(CacheCleanerEvent.class, EVENTS::add);
    }

    private TestHost() {
    }

    private static Launcher create() {
        try {
            // Removes config left in the working folder by an earlier run, so each JVM starts on
            // default config.
            deleteTree(Path.of("config"));
            return new Launcher(new PrintStream(OUTPUT, true, StandardCharsets.UTF_8), new File("."));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Starts the server on the world folder and returns what it printed. */
    static String start(Path world) {
        // Discards earlier output, so only what the start prints is returned.
        output();
        LAUNCHER.startServer(world);
        return output();
    }

    static void stop() {
        LAUNCHER.stopServer();
    }

    /** Sets a config value; restoreConfig() puts the old one back. */
    static <T> void set(ConfigValue<T> value, T next) {
        T old = value.get();
        // Added at the front so restoreConfig undoes changes newest first; setting one value twice
        // still ends on its original.
        UNDO.add(0, () -> value.set(old));
        value.set(next);
    }

    static void restoreConfig() {
        UNDO.forEach(Runnable::run);
        UNDO.clear();
    }

    /** Everything printed since the last call. */
    static String output() {
        // ByteArrayOutputStream locks on itself, so holding its lock keeps a write from landing
        // between toString and reset and being lost.
        synchronized (OUTPUT) {
            String text = OUTPUT.toString(StandardCharsets.UTF_8);
            OUTPUT.reset();
            return text;
        }
    }

    /** Runs an input line and ticks until its output contains the expected text (at most 20 s). */
    static String run(String line, String expected) {
        output();
        LAUNCHER.run(line);
        StringBuilder seen = new StringBuilder();
        tickUntil(() -> seen.append(output()).indexOf(expected) >= 0);
        return seen.toString();
    }

    /** Ticks the server and client until the condition holds; fails after 20 s. */
    static void tickUntil(BooleanSupplier condition) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // The condition is checked before each tick, so one that already holds returns without
        // ticking; a tick that hangs is not cut short.
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out; output so far: " + output());
            LAUNCHER.tick();
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** Ticks for the given time. */
    static void ticks(long millis) {
        // Runs at least the given time, and longer by up to one tick and pause.
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        tickUntil(() -> System.nanoTime() > end);
    }

    static List<GuiGraphics.Text> screen() {
        return LAUNCHER.render();
    }

    static String screenText() {
        return String.join("\n", screen().stream().map(GuiGraphics.Text::text).toList());
    }

    /** A file of the given size, last modified the given number of days ago. */
    static Path file(Path root, String relative, int bytes, double daysOld) {
        try {
            Path path = root.resolve(relative);
            Files.createDirectories(path.getParent());
            byte[] data = new byte[bytes];
            // Fixed, varied content, identical on every call.
            for (int i = 0; i < bytes; i++) data[i] = (byte) (i * 31 + 7);
            Files.write(path, data);
            // Fractional days are allowed; the offset is truncated to whole milliseconds.
            Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis() - (long) (daysOld * DAY_MS)));
            return path;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** A world folder with level.dat, a region file, old cache and temp files and one old file over 10 MiB. */
    static Path world(Path dir) {
        Path world = dir.resolve("world");
        file(world, "level.dat", 100, 30);
        file(world, "region/r.0.0.mca", 100, 30);
        // 11 × 1,048,576 = 11,534,336 B.
        file(world, "DIM-1/cache/big.cache", 11 * 1024 * 1024, 30);
        file(world, "tmp/old.tmp", 2048, 30);
        file(world, "cache/old.cache", 4096, 30);
        return world;
    }

    /** A folder that a file walk cannot open: 22 levels of 200-character names, past the longest path the system takes. */
    static Path unopenable(Path parent) throws IOException {
        Path folder = Files.createDirectories(parent.resolve("z".repeat(200)));
        // Built from the inside out, moving the growing tree into a new outer folder each time, so
        // no single call touches the full path; z plus a to u gives 22 levels, over 4,400
        // characters.
        for (char c = 'a'; c < 'v'; c++) {
            Path outer = Files.createDirectory(parent.resolve(String.valueOf(c).repeat(200)));
            Files.move(folder, outer.resolve(folder.getFileName()));
            folder = outer;
        }
        return folder;
    }

    /** Removes an unopenable() folder, which Files.walk cannot reach. */
    static void removeUnopenable(Path folder) throws Exception {
        // Needs an rm command on the system; its exit status is not checked.
        new ProcessBuilder("rm", "-rf", folder.toString()).start().waitFor();
    }

    static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse order puts children before their parents, so each folder is empty when
            // deleted.
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }
}
