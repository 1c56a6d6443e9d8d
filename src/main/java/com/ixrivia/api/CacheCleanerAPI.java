/*
 * Keeps a process-wide registry of cache providers, their optional cleanup descriptors and
 * protected paths, all in concurrent maps keyed by strings, and forwards maintenance-lock calls to
 * MaintenanceLockManager. Every registered path passes through validateRelative first, so stored
 * paths are normalized and relative to a world root. The provider and descriptor maps share the
 * modId:name key, and replace and unregister keep the two in step. providerFor resolves a file to
 * the deepest provider directory that contains it. Readers get immutable snapshots rather than the
 * live maps.
 */
package com.ixrivia.api;

import com.ixrivia.classification.SafetyLevel;
import com.ixrivia.maintenance.MaintenanceLockManager;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class CacheCleanerAPI {
    /**
     * relativePath is stored already normalized by validateRelative.
     */
    public record CacheProvider(String modId, String name, Path relativePath, SafetyLevel safetyLevel) {
    }

    public enum CleanupRequirement {
        ANY_TIME,
        NO_PLAYERS,
        CLIENT_RESTART
    }

    /**
     * Extra cleanup metadata whose provider field mirrors the entry in PROVIDERS under the same
     * key.
     */
    public record ProviderDescriptor(CacheProvider provider, boolean regeneratable, CleanupRequirement requirement,
            String purpose) {
    }

    /**
     * Holds entries only for providers registered through registerAdvancedCacheProvider.
     */
    private static final ConcurrentMap<String, ProviderDescriptor> ADVANCED_PROVIDERS = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, CacheProvider> PROVIDERS = new ConcurrentHashMap<>();
    /**
     * Keyed by a caller-chosen id, not by modId:name.
     */
    private static final ConcurrentMap<String, Path> PROTECTED_PATHS = new ConcurrentHashMap<>();

    private CacheCleanerAPI() {
    }

    public static void registerCacheProvider(String modId, String name, Path relativePath, SafetyLevel safetyLevel) {
        Objects.requireNonNull(modId, "modId");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(relativePath, "relativePath");
        Objects.requireNonNull(safetyLevel, "safetyLevel");
        Path normalized = validateRelative(relativePath, "Cache provider path");
        String key = providerKey(modId, name);
        CacheProvider provider = new CacheProvider(modId, name, normalized, safetyLevel);
        // putIfAbsent makes the duplicate check and the insert one atomic step, so two concurrent
        // registrations of the same key cannot both succeed, and the existing provider is kept.
        if (PROVIDERS.putIfAbsent(key, provider) != null) {
            throw new IllegalStateException("Cache provider already registered: " + key);
        }
    }

    /**
     * Same as registerCacheProvider, except that a duplicate key silently keeps the earlier entry
     * instead of throwing.
     */
    public static void registerCacheProviderIfAbsent(String modId, String name, Path relativePath,
            SafetyLevel safetyLevel) {
        Objects.requireNonNull(modId, "modId");
        Objects.requireNonNull(name, "name");
        Path normalized = validateRelative(relativePath, "Cache provider path");
        PROVIDERS.putIfAbsent(providerKey(modId, name), new CacheProvider(modId, name, normalized, safetyLevel));
    }

    public static boolean isProviderRegistered(String modId, String name) {
        return modId != null && name != null && PROVIDERS.containsKey(providerKey(modId, name));
    }

    public static boolean replaceCacheProvider(String modId, String name, Path relativePath,
            SafetyLevel safetyLevel) {
        Objects.requireNonNull(modId, "modId");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(relativePath, "relativePath");
        Objects.requireNonNull(safetyLevel, "safetyLevel");
        Path normalized = validateRelative(relativePath, "Cache provider path");
        String key = providerKey(modId, name);
        CacheProvider provider = new CacheProvider(modId, name, normalized, safetyLevel);
        PROVIDERS.put(key, provider);
        // Rebuilds the advanced descriptor around the new provider, if one exists, keeping its
        // regeneratable flag, requirement and purpose so both maps agree.
        ADVANCED_PROVIDERS.computeIfPresent(key, (k, d) -> new ProviderDescriptor(provider, d.regeneratable(), d.requirement(), d.purpose()));
        return true;
    }

    public static void registerAdvancedCacheProvider(String modId, String name, Path relativePath,
            SafetyLevel safetyLevel, boolean regeneratable, CleanupRequirement requirement, String purpose) {
        // Registering first means a duplicate key throws here before any descriptor is written;
        // the provider is then read back so the descriptor holds the normalized path.
        registerCacheProvider(modId, name, relativePath, safetyLevel);
        CacheProvider provider = PROVIDERS.get(providerKey(modId, name));
        // A null requirement defaults to ANY_TIME and a null purpose defaults to "Cache provider".
        ADVANCED_PROVIDERS.put(providerKey(modId, name),
                new ProviderDescriptor(provider, regeneratable,
                        requirement == null ? CleanupRequirement.ANY_TIME : requirement,
                        purpose == null ? "Cache provider" : purpose));
    }

    public static Map<String, ProviderDescriptor> advancedProviders() {
        // Map.copyOf returns an unmodifiable snapshot, so later registrations do not show up in
        // it.
        return Map.copyOf(ADVANCED_PROVIDERS);
    }

    public static void unregisterCacheProvider(String modId, String name) {
        // Null ids are a no-op; both maps are cleared so no orphaned descriptor remains.
        if (modId != null && name != null) {
            PROVIDERS.remove(providerKey(modId, name));
            ADVANCED_PROVIDERS.remove(providerKey(modId, name));
        }
    }

    public static void registerProtectedPath(String id, Path relativePath) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(relativePath, "relativePath");
        // Unlike providers, a repeated id overwrites the earlier path.
        PROTECTED_PATHS.put(id, validateRelative(relativePath, "Protected path"));
    }

    public static void unregisterProtectedPath(String id) {
        if (id != null) {
            PROTECTED_PATHS.remove(id);
        }
    }

    public static Map<String, CacheProvider> providers() {
        return Map.copyOf(PROVIDERS);
    }

    public static Map<String, Path> protectedPaths() {
        return Map.copyOf(PROTECTED_PATHS);
    }

    public static Optional<CacheProvider> providerFor(Path worldRoot, Path file) {
        if (worldRoot == null || file == null) {
            return Optional.empty();
        }
        try {
            Path root = worldRoot.toAbsolutePath().normalize();
            // Relativizing against the normalized root makes the file comparable with stored
            // provider paths; a file outside the root gets leading .. segments and matches
            // nothing.
            Path relative = root.relativize(file.toAbsolutePath().normalize());
            // startsWith compares whole name elements, and the deepest match wins: with providers
            // cache and cache/mod, file cache/mod/a.bin yields cache/mod because it has 2 names
            // against 1.
            return PROVIDERS.values().stream()
                    .filter(provider -> relative.startsWith(provider.relativePath()))
                    .max(Comparator.comparingInt(provider -> provider.relativePath().getNameCount()));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Each lock operation delegates directly to MaintenanceLockManager.
     */
    public static MaintenanceLockManager.Handle acquireMaintenanceLock(String owner, String reason) {
        return MaintenanceLockManager.acquire(owner, reason);
    }

    public static boolean acquireNamedMaintenanceLock(String id, String owner, String reason) {
        return MaintenanceLockManager.acquireNamed(id, owner, reason);
    }

    public static void releaseMaintenanceLock(String id) {
        MaintenanceLockManager.release(id);
    }

    public static boolean isMaintenanceLocked() {
        return MaintenanceLockManager.isLocked();
    }

    public static List<MaintenanceLockManager.LockInfo> activeMaintenanceLocks() {
        return MaintenanceLockManager.activeLocks();
    }

    private static Path validateRelative(Path path, String label) {
        // Normalizing before checking catches escapes hidden mid-path: cache/../../x becomes ../x
        // and is rejected, and . normalizes to an empty path, which fails the blank test.
        Path normalized = path.normalize();
        if (normalized.toString().isBlank() || normalized.isAbsolute() || normalized.startsWith("..")) {
            throw new IllegalArgumentException(label + " must stay relative to the world root");
        }
        return normalized;
    }

    private static String providerKey(String modId, String name) {
        // Keys take the form modId:name, for example mymod:chunks.
        return modId + ":" + name;
    }
}
