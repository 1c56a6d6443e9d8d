/*
 * Builds an unmodifiable checklist of named pass/fail results from a cache snapshot, the game
 * directory and the captured GPU info. The snapshot checks accept null. A runtime failure while
 * reading the game directory adds a failed Game directory entry instead of stopping the run.
 */
package com.ixrivia.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public final class SelfDiagnostics {
    public record Result(String name, boolean ok, String detail) {}
    private SelfDiagnostics() {}
    public static List<Result> run(SystemCacheManager.Snapshot snapshot) {
        List<Result> out = new ArrayList<>();
        out.add(new Result("Filesystem", snapshot != null && snapshot.supported(), snapshot != null && snapshot.supported() ? "Local filesystem access available" : "Local analysis unavailable"));
        out.add(new Result("Cache scanner", snapshot != null, snapshot == null ? "No snapshot" : snapshot.sources().size() + " sources"));
        // The detail text is fixed and is shown even when the check fails.
        out.add(new Result("GPU discovery", snapshot != null && snapshot.sources().stream().anyMatch(s -> s.scope() == SystemCacheManager.Scope.GPU), "Allowlisted GPU cache sources detected"));
        out.add(new Result("History", snapshot != null && snapshot.historySamples() > 0, snapshot == null ? "No history" : snapshot.historySamples() + " samples"));
        try {
            Path root = Minecraft.getInstance().gameDirectory.toPath();
            out.add(new Result("Game directory", Files.isDirectory(root), root.toString()));
            // Passes if either the config folder or the game root is writable.
            out.add(new Result("Config writable", Files.isWritable(root.resolve("config")) || Files.isWritable(root), "Config path writable check"));
        } catch (RuntimeException e) { out.add(new Result("Game directory", false, e.getClass().getSimpleName())); }
        // Passes once HardwareInfo holds a renderer string other than its Unknown default.
        out.add(new Result("GPU renderer", !HardwareInfo.renderer().equals("Unknown"), HardwareInfo.vendor() + " / " + HardwareInfo.renderer()));
        return List.copyOf(out);
    }
}
