/*
 * Guards file access under a root directory. Each check first compares normalized absolute paths
 * by their text, then resolves the nearest existing directory with toRealPath, so a symbolic link
 * in an ancestor cannot lead outside the root. Any IOException or SecurityException yields false
 * instead of propagating.
 */
package com.ixrivia.filesystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public final class FilesystemSafety {
    private FilesystemSafety() {
    }

    public static boolean isSafeRegularFile(Path root, Path path) {
        try {
            Path normalizedRoot = root.toAbsolutePath().normalize();
            Path normalized = path.toAbsolutePath().normalize();
            // normalize removes ".." segments, so root/a/../../etc becomes a path beside the root
            // and fails here. Path.startsWith compares whole name elements, so /data/rootX does
            // not start with /data/root.
            if (!normalized.startsWith(normalizedRoot)) {
                return false;
            }
            // NOFOLLOW_LINKS rejects a link even when it points at a regular file, since only the
            // final element is checked here.
            if (Files.isSymbolicLink(normalized) || !Files.isRegularFile(normalized, LinkOption.NOFOLLOW_LINKS)) {
                return false;
            }

            Path rootReal = normalizedRoot.toRealPath();
            Path parent = normalized.getParent();
            if (parent == null) {
                return false;
            }
            // Resolving the parent catches links in ancestor directories. The final element was
            // already proven not to be a link.
            Path parentReal = parent.toRealPath();
            return parentReal.startsWith(rootReal);
        } catch (IOException | SecurityException ex) {
            return false;
        }
    }

    public static boolean isSafeTargetPath(Path root, Path target) {
        try {
            Path normalizedRoot = root.toAbsolutePath().normalize();
            Path normalizedTarget = target.toAbsolutePath().normalize();
            if (!normalizedTarget.startsWith(normalizedRoot)) {
                return false;
            }
            if (Files.exists(normalizedTarget, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(normalizedTarget)) {
                return false;
            }

            Path parent = normalizedTarget.getParent();
            if (parent == null) {
                return false;
            }
            Path existing = parent;
            // The target and several parents may not exist yet, and toRealPath needs an existing
            // path, so this walks up to the nearest existing ancestor.
            while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
                existing = existing.getParent();
            }
            if (existing == null) {
                return false;
            }

            Path rootReal = normalizedRoot.toRealPath();
            Path existingReal = existing.toRealPath();
            return existingReal.startsWith(rootReal);
        } catch (IOException | SecurityException ex) {
            return false;
        }
    }

    /**
     * Returns true only while the path is still a regular, non-link file whose size and
     * millisecond modification time equal the recorded values. A caller can use it to confirm a
     * file seen earlier was not replaced or edited.
     */
    public static boolean unchanged(Path path, long expectedSize, long expectedModified) {
        try {
            return Files.exists(path, LinkOption.NOFOLLOW_LINKS)
                    && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                    && !Files.isSymbolicLink(path)
                    && Files.size(path) == expectedSize
                    && Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis() == expectedModified;
        } catch (IOException | SecurityException ex) {
            return false;
        }
    }
}
