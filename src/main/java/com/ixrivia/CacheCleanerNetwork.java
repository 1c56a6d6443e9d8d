/*
 * Carries the cache-cleaner control screen's traffic: the client sends a short action string, and
 * the server runs it and answers with a full state snapshot that the client screen applies. Cheap
 * actions change config or read status inline, while filesystem-heavy ones go through submitHeavy
 * to MaintenanceCoordinator. Every action reply goes through sendFresh, which either reuses a
 * cached snapshot or has refreshSnapshotAsync build a new one as a SCANNING coordinator task.
 * Snapshots are cached in a shared concurrent map keyed by the normalized world path and trimmed
 * to eight entries. The state codec also caps each list at eight rows.
 */
package com.ixrivia;

import com.ixrivia.api.CacheCleanerAPI;
import com.ixrivia.maintenance.MaintenanceCoordinator;
import com.ixrivia.maintenance.MaintenanceLockManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class CacheCleanerNetwork {
    /**
     * Age limit for reusing a cached snapshot in refreshSnapshotAsync. The busy-path reuse in
     * sendFresh ignores age.
     */
    private static final long SNAPSHOT_CACHE_MS = 2000L;
    /**
     * One cap serves three purposes: the snapshot cache size, the number of mod, dimension and
     * backup rows built, and every list count written or read by the StatePayload codec.
     */
    private static final int MAX_SNAPSHOT_ENTRIES = 8;
    /**
     * Keyed by the world path's absolute, normalized string. Entries are written only by the
     * success callback of refreshSnapshotAsync and removed by invalidation and trimming.
     */
    private static final Map<String, CachedState> SNAPSHOT_CACHE = new ConcurrentHashMap<>();

    private CacheCleanerNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Registrar version string for both payloads, so it should change whenever the
        // StatePayload or ActionPayload layout changes.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(ActionPayload.TYPE, ActionPayload.STREAM_CODEC, CacheCleanerNetwork::handleAction);
        registrar.playToClient(StatePayload.TYPE, StatePayload.STREAM_CODEC, CacheCleanerNetwork::handleStateOnClient);
    }

    /**
     * Sends a skeleton state at once with openScreen true, so the screen opens without waiting for
     * a scan. It then requests a full snapshot, also flagged to open; passing openScreen true
     * makes refreshSnapshotAsync skip its cache.
     */
    public static void sendOpen(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        PacketDistributor.sendToPlayer(player, skeletonState(player, "cachecleaner.gui.opening", true, List.of()));
        refreshSnapshotAsync(player, "cachecleaner.gui.opening", true, List.of());
        CacheCleanerLogger.log(CacheCleanerLogger.Level.INFO, "GUI_OPEN_REQUEST", 0L, "Sent control-center open request to " + player.getGameProfile().getName());
    }

    /**
     * Client-side guard that matches the 64-character limit in ActionPayload's codec, so encode is
     * never handed a string it would reject.
     */
    public static void sendRequest(String action) {
        if (action == null || action.isBlank() || action.length() > 64) return;
        PacketDistributor.sendToServer(new ActionPayload(action));
    }

    /**
     * Runs on the main thread through enqueueWork. REFRESH is checked before the permission test,
     * so any player may refresh the view, while every other action needs permission level 2 and
     * otherwise gets a no_permission reply.
     */
    private static void handleAction(final ActionPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // Payloads that arrive without a server player are ignored.
            if (!(context.player() instanceof ServerPlayer player)) return;
            MinecraftServer server = player.getServer();
            if (server == null || payload.action() == null || payload.action().isBlank()) return;
            String action = payload.action();
            try {
                // The empty message key is the "no message" case that refreshSnapshotAsync treats
                // as a plain refresh.
                if ("REFRESH".equals(action)) { sendFresh(player, ""); return; }
                if (!player.hasPermissions(2)) { sendFresh(player, "cachecleaner.gui.no_permission"); return; }
                Path world = server.getWorldPath(LevelResource.ROOT);
                switch (action) {
                    case "SMART_CLEAN" -> {
                        // Metrics are sampled before the task is submitted, so the stats entry can
                        // compare load before and after the clean.
                        SparkInteg.Metrics before = SparkInteg.metrics();
                        submitHeavy(player, MaintenanceCoordinator.State.CLEANING, () -> CacheCleanerUtil.smartClean(world, false, false), result -> {
                            if (result.failureReason() != null) { sendFresh(player, "cachecleaner.gui.action_failed_reason", result.failureReason()); return; }
                            SparkInteg.Metrics after = SparkInteg.metrics();
                            // Stats and the clean event are recorded only when something was
                            // deleted, but the result message is sent even for zero files.
                            if (result.filesDeleted() > 0) {
                                CacheCleanerStats.record(result.filesDeleted(), result.bytesFreed(), result.durationMs(), before, after, server.getPlayerList().getPlayerCount(), "SMART_MANUAL");
                                ModEvents.postCleanEvent(CacheCleanerEvent.Type.MANUAL, result.durationMs(), result.filesDeleted(), result.bytesFreed());
                            }
                            sendFresh(player, "cachecleaner.gui.smart_clean_result", String.valueOf(result.filesDeleted()), CacheCleanerUtil.formatBytes(result.bytesFreed()));
                        });
                    }
                    // The preview result is reported either as blocked with its reason or as the
                    // selected count and potential bytes.
                    case "PREVIEW_SMART" -> submitHeavy(player, MaintenanceCoordinator.State.SCANNING, () -> CacheCleanerUtil.preview(world, true, false), preview -> {
                        if (preview.blocked()) sendFresh(player, "cachecleaner.gui.preview_blocked", preview.blockReason());
                        else sendFresh(player, "cachecleaner.gui.preview_result", String.valueOf(preview.selectedCandidates()), CacheCleanerUtil.formatBytes(preview.potentialBytes()));
                    });
                    // The reply carries four values: scanned files, candidate count, safe bytes
                    // and review bytes.
                    case "SCAN" -> submitHeavy(player, MaintenanceCoordinator.State.SCANNING, () -> CacheCleanerUtil.scan(world, null, false, false), scan -> sendFresh(player, "cachecleaner.gui.scan_result", String.valueOf(scan.scannedFiles()), String.valueOf(scan.candidates().size()), CacheCleanerUtil.formatBytes(scan.safeBytes()), CacheCleanerUtil.formatBytes(scan.reviewBytes())));
                    // Each toggle reads the config value, inverts it, stores and saves it, then
                    // replies with a fresh state that shows the new value.
                    case "TOGGLE_AUTO" -> { boolean next = !CacheConfig.ENABLE_AUTO_CLEAN.get(); CacheConfig.ENABLE_AUTO_CLEAN.set(next); CacheConfig.ENABLE_AUTO_CLEAN.save(); sendFresh(player, next ? "cachecleaner.gui.auto_enabled" : "cachecleaner.gui.auto_disabled"); }
                    case "TOGGLE_ADAPTIVE" -> { boolean next = !CacheConfig.ADAPTIVE_MODE.get(); CacheConfig.ADAPTIVE_MODE.set(next); CacheConfig.ADAPTIVE_MODE.save(); sendFresh(player, next ? "cachecleaner.gui.adaptive_enabled" : "cachecleaner.gui.adaptive_disabled"); }
                    case "TOGGLE_BACKUP" -> { boolean next = !CacheConfig.ENABLE_BACKUP.get(); CacheConfig.ENABLE_BACKUP.set(next); CacheConfig.ENABLE_BACKUP.save(); sendFresh(player, next ? "cachecleaner.gui.backup_enabled" : "cachecleaner.gui.backup_disabled"); }
                    // The schedule moves in steps of 5 minutes, with a floor of 1. For example, 3
                    // gives max(1, -2) = 1, and 20 gives 15.
                    case "SCHEDULE_DOWN" -> { int next = Math.max(1, CacheConfig.SCHEDULE_INTERVAL_MINUTES.get() - 5); CacheConfig.SCHEDULE_INTERVAL_MINUTES.set(next); CacheConfig.SCHEDULE_INTERVAL_MINUTES.save(); sendFresh(player, "cachecleaner.gui.schedule_changed", String.valueOf(next)); }
                    // The ceiling is 1440 minutes. For example, 1438 gives min(1440, 1443) = 1440.
                    case "SCHEDULE_UP" -> { int next = Math.min(1440, CacheConfig.SCHEDULE_INTERVAL_MINUTES.get() + 5); CacheConfig.SCHEDULE_INTERVAL_MINUTES.set(next); CacheConfig.SCHEDULE_INTERVAL_MINUTES.save(); sendFresh(player, "cachecleaner.gui.schedule_changed", String.valueOf(next)); }
                    // "__NO_BACKUP__" marks the absence of any backup; any other non-blank result is a restore error
                    case "RESTORE_LATEST" -> submitHeavy(player, MaintenanceCoordinator.State.RESTORING, () -> { List<Path> backups = CacheCleanerUtil.listBackups(world); if (backups.isEmpty()) return "__NO_BACKUP__"; return CacheCleanerUtil.restoreBackup(world, backups.get(0), false); }, result -> {
                        // The task restores the first path listBackups returns. A result starting
                        // with "restore completed" counts as success, and any other text is passed
                        // on as the failure argument.
                        if ("__NO_BACKUP__".equals(result)) sendFresh(player, "cachecleaner.gui.no_backups");
                        else if (result != null && result.startsWith("restore completed")) sendFresh(player, "cachecleaner.gui.restore_complete");
                        else sendFresh(player, "cachecleaner.gui.restore_failed", result);
                    });
                    // The reported size is safe plus review bytes from the report's own scan.
                    case "REPORT" -> submitHeavy(player, MaintenanceCoordinator.State.REPORTING, () -> CacheCleanerUtil.report(world, false), report -> sendFresh(player, "cachecleaner.gui.report_result", String.valueOf(report.scan().candidates().size()), CacheCleanerUtil.formatBytes(report.scan().safeBytes() + report.scan().reviewBytes())));
                    // HISTORY, CONTEXT, LOCKS, PROVIDERS and DIAGNOSTICS run inline on the main
                    // thread and never go through the coordinator.
                    case "HISTORY" -> { List<CacheCleanerStats.Entry> history = CacheCleanerStats.history(); sendFresh(player, history.isEmpty() ? "cachecleaner.gui.history_empty" : "cachecleaner.gui.history_result", String.valueOf(history.size())); }
                    case "CONTEXT" -> { GameplayContext.Snapshot c = GameplayContext.snapshot(server); sendFresh(player, "cachecleaner.gui.context_result", c.activity().name(), String.valueOf(c.players()), String.valueOf(c.idleSeconds())); }
                    case "LOCKS" -> { List<MaintenanceLockManager.LockInfo> locks = CacheCleanerAPI.activeMaintenanceLocks(); sendFresh(player, locks.isEmpty() ? "cachecleaner.gui.locks_none" : "cachecleaner.gui.locks_result", String.valueOf(locks.size())); }
                    case "PROVIDERS" -> sendFresh(player, "cachecleaner.gui.providers_result", String.valueOf(CacheCleanerAPI.providers().size()));
                    // A missing metric is shown as "-". Otherwise it is formatted to one decimal
                    // with Locale.ROOT, so 12.345 becomes "12.3" with a dot separator whatever the
                    // server locale.
                    case "DIAGNOSTICS" -> { SparkInteg.Metrics m = SparkInteg.metrics(); sendFresh(player, "cachecleaner.gui.diagnostics_result", SparkInteg.state(), SparkInteg.health(), m.msptMinute() == null ? "-" : String.format(Locale.ROOT, "%.1f", m.msptMinute()), m.tps10s() == null ? "-" : String.format(Locale.ROOT, "%.1f", m.tps10s())); }
                    // The gameplay snapshot is taken inside the task, together with the scan, and
                    // both are returned as one StatusData.
                    case "STATUS" -> submitHeavy(player, MaintenanceCoordinator.State.SCANNING, () -> { CacheCleanerUtil.ScanResult scan = CacheCleanerUtil.scan(world, null, false, true); GameplayContext.Snapshot c = GameplayContext.snapshot(server); return new StatusData(scan, c); }, data -> sendFresh(player, "cachecleaner.gui.status_result", String.valueOf(data.scan().candidates().size()), CacheCleanerUtil.formatBytes(data.scan().safeBytes() + data.scan().reviewBytes()), data.context().activity().name(), String.valueOf(data.context().players())));
                    // The summary lists at most the first five candidates in findCandidates order,
                    // joined with "; ", or "-" when there are none. Each entry is the file name
                    // followed by formatted size and smart score in parentheses.
                    case "LIST" -> submitHeavy(player, MaintenanceCoordinator.State.SCANNING, () -> CacheCleanerUtil.findCandidates(world), candidates -> { String summary = candidates.stream().limit(5).map(c -> c.path().getFileName() + " (" + CacheCleanerUtil.formatBytes(c.size()) + ", smart " + c.smartScore() + ")").reduce((a, b) -> a + "; " + b).orElse("-"); sendFresh(player, "cachecleaner.gui.list_result", String.valueOf(candidates.size()), summary); });
                    // An unrecognised action is echoed back as the message argument.
                    default -> sendFresh(player, "cachecleaner.gui.unknown_action", action);
                }
            } catch (Exception ex) {
                // Only exceptions thrown synchronously in this handler land here. Failures inside
                // a submitted task reach the error callback given in submitHeavy instead.
                CacheCleanerLogger.log(CacheCleanerLogger.Level.WARN, "GUI_ACTION_FAIL", 0L, action + ": " + ex);
                sendFresh(player, "cachecleaner.gui.action_failed_reason", ex.getClass().getSimpleName() + ": " + ex.getMessage());
            }
        });
    }

    /**
     * Checks isBusy first, so a busy server gets a maintenance_busy reply naming the current state
     * without an attempted submit. If trySubmit still refuses, for example because the coordinator
     * became busy in between, the same reply is sent. On success, the task's result is handed to
     * the caller's consumer, and errors are reported as class name plus message.
     */
    private static <T> void submitHeavy(ServerPlayer player, MaintenanceCoordinator.State state, Callable<T> task, Consumer<T> success) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        if (MaintenanceCoordinator.isBusy()) {
            sendFresh(player, "cachecleaner.gui.maintenance_busy", MaintenanceCoordinator.state().name());
            return;
        }
        boolean accepted = MaintenanceCoordinator.trySubmit(state, task, server, success, error -> sendFresh(player, "cachecleaner.gui.action_failed_reason", error.getClass().getSimpleName() + ": " + error.getMessage()));
        if (!accepted) sendFresh(player, "cachecleaner.gui.maintenance_busy", MaintenanceCoordinator.state().name());
    }

    /**
     * Must build the key exactly as sendFresh and refreshSnapshotAsync do; a different
     * normalization would leave the stale entry in place.
     */
    private static void invalidateCache(Path worldDir) {
        if (worldDir == null) return;
        SNAPSHOT_CACHE.remove(worldDir.toAbsolutePath().normalize().toString());
    }

    /**
     * Drops every cached snapshot for all worlds, so the next reply for any world rebuilds from
     * disk.
     */
    public static void invalidateAllSnapshots() {
        SNAPSHOT_CACHE.clear();
    }

    /**
     * While maintenance is running, a cached snapshot of any age is resent with the new message
     * and openScreen false, because a fresh one could not be built then. Otherwise the cache entry
     * for this world is dropped first, so the reply reflects whatever the action just changed. If
     * nothing is cached while busy, refreshSnapshotAsync falls back to a skeleton.
     */
    private static void sendFresh(ServerPlayer player, String messageKey, String... args) {
        if (player == null || player.getServer() == null) return;
        Path world = player.getServer().getWorldPath(LevelResource.ROOT);
        String key = world.toAbsolutePath().normalize().toString();
        if (MaintenanceCoordinator.isBusy()) {
            CachedState cached = SNAPSHOT_CACHE.get(key);
            if (cached != null) {
                PacketDistributor.sendToPlayer(player, cached.state.withMessage(messageKey, List.of(args), false));
                return;
            }
        }
        invalidateCache(world);
        refreshSnapshotAsync(player, messageKey, false, List.of(args));
    }

    /**
     * Resolves the reply in one of four ways: a cache hit, a skeleton while busy, a
     * coordinator-built snapshot, or a busy skeleton if submission is refused.
     */
    private static void refreshSnapshotAsync(ServerPlayer player, String messageKey, boolean openScreen, List<String> args) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        Path world = server.getWorldPath(LevelResource.ROOT);
        String key = world.toAbsolutePath().normalize().toString();
        CachedState cached = SNAPSHOT_CACHE.get(key);
        long now = System.currentTimeMillis();
        // Reuse needs all of these: not opening, no message, and an entry younger than
        // SNAPSHOT_CACHE_MS. For example, an entry built at t=1000 and asked for at t=2500 is 1500
        // ms old, under 2000, so it is resent unchanged.
        if (!openScreen && (messageKey == null || messageKey.isBlank()) && cached != null && now - cached.time < SNAPSHOT_CACHE_MS) {
            PacketDistributor.sendToPlayer(player, cached.state);
            return;
        }
        // Context and metrics are captured here, on the calling thread, and baked into the state
        // when the scan finishes.
        GameplayContext.Snapshot context = GameplayContext.snapshot(server);
        SparkInteg.Metrics metrics = SparkInteg.metrics();
        // Only the UUID is kept. The callbacks look the player up again and drop the result if
        // they have logged out meanwhile.
        UUID playerId = player.getUUID();
        if (MaintenanceCoordinator.isBusy()) {
            PacketDistributor.sendToPlayer(player, skeletonState(player, messageKey, openScreen, args));
            return;
        }
        // On success, the built state is cached, the cache is trimmed, and then the state is sent,
        // so a later busy-period reply can reuse it.
        boolean accepted = MaintenanceCoordinator.trySubmit(MaintenanceCoordinator.State.SCANNING, () -> prepareSnapshot(world), server, prepared -> {
            ServerPlayer current = server.getPlayerList().getPlayer(playerId);
            if (current == null) return;
            StatePayload state = buildState(current, world, context, metrics, prepared, messageKey, openScreen, args);
            SNAPSHOT_CACHE.put(key, new CachedState(System.currentTimeMillis(), state));
            trimSnapshotCache();
            PacketDistributor.sendToPlayer(current, state);
        }, error -> {
            ServerPlayer current = server.getPlayerList().getPlayer(playerId);
            if (current == null) return;
            // The failure reply is a skeleton with openScreen false, carrying the error's class
            // name and message.
            StatePayload state = skeletonState(current, "cachecleaner.gui.action_failed_reason", false, List.of(error.getClass().getSimpleName() + ": " + error.getMessage()));
            PacketDistributor.sendToPlayer(current, state);
        });
        // Keeps the caller's openScreen flag, so an opening request still opens the screen with
        // the busy message.
        if (!accepted) PacketDistributor.sendToPlayer(player, skeletonState(player, "cachecleaner.gui.maintenance_busy", openScreen, List.of(MaintenanceCoordinator.state().name())));
    }

    /**
     * Does the filesystem-heavy work as the coordinator task. It scans once, derives the report
     * and per-mod summary from that same scan, and sums the sizes of auto-reclaimable candidates
     * whose smart score is at least MIN_AUTO_SCORE. For example, candidates of 100 bytes at score
     * 80 and 50 bytes at score 30 with a minimum of 50 give 100.
     */
    private static FilesystemSnapshot prepareSnapshot(Path worldDir) {
        CacheCleanerUtil.ScanResult scan = CacheCleanerUtil.scan(worldDir, null, false, false);
        CacheCleanerUtil.ReportResult report = CacheCleanerUtil.reportFromScan(worldDir, scan);
        CacheCleanerUtil.DashboardData dashboard = new CacheCleanerUtil.DashboardData(
                report,
                CacheCleanerUtil.summarizeByMod(scan),
                scan.candidates().stream().filter(c -> c.autoReclaimable() && c.smartScore() >= CacheConfig.MIN_AUTO_SCORE.get()).mapToLong(CacheCleanerUtil.Candidate::size).sum()
        );
        // Dimensions are ordered by candidate bytes, largest first, and only the top eight are
        // kept.
        List<CacheCleanerUtil.DimensionSummary> rawDimensions = CacheCleanerUtil.summarizeByDimension(scan, worldDir).values().stream().sorted(Comparator.comparingLong(CacheCleanerUtil.DimensionSummary::candidateBytes).reversed()).limit(MAX_SNAPSHOT_ENTRIES).toList();
        List<String> backups = backupNames(worldDir);
        // -1 means the free space could not be read; skeleton states use the same value.
        long diskFree = -1L;
        try { diskFree = Files.getFileStore(worldDir).getUsableSpace(); } catch (Exception ignored) {}
        return new FilesystemSnapshot(dashboard, rawDimensions, backups, diskFree);
    }

    /**
     * Combines the prepared filesystem data with the context and metrics captured before
     * submission, plus config values and lock status read at build time. Mods are ordered by
     * reclaimable bytes descending and cut to eight. Each dimension row gets its player count from
     * the context, or 0 when no player is in that dimension.
     */
    private static StatePayload buildState(ServerPlayer player, Path worldDir, GameplayContext.Snapshot context, SparkInteg.Metrics metrics, FilesystemSnapshot prepared, String messageKey, boolean openScreen, List<String> messageArgs) {
        CacheCleanerUtil.ScanResult scan = prepared.dashboard().report().scan();
        Map<String, Integer> playerDimensions = context.playersByDimension();
        List<ModRow> mods = prepared.dashboard().mods().values().stream().sorted(Comparator.comparingLong(CacheCleanerUtil.ModSummary::reclaimableBytes).reversed()).limit(MAX_SNAPSHOT_ENTRIES).map(m -> new ModRow(m.modId(), m.files(), m.reclaimableBytes(), m.smartScore())).toList();
        List<DimensionRow> dimensions = prepared.dimensions().stream().map(d -> new DimensionRow(d.dimension(), d.candidateFiles(), d.candidateBytes(), d.smartBytes(), playerDimensions.getOrDefault(d.dimension(), 0))).toList();
        return new StatePayload(CacheCleanerMod.VERSION, SparkInteg.state(), SparkInteg.health(), metric(metrics.msptMinute()), metric(metrics.tps10s()), metric(metrics.cpuMinute()), prepared.diskFree(), context.players(), context.activity().name(), context.idleSeconds(), MaintenanceLockManager.isLocked(), MaintenanceLockManager.isLocked() ? MaintenanceLockManager.blockingSummary() : "", scan.scannedFiles(), scan.candidates().size(), scan.safeBytes(), scan.reviewBytes(), prepared.dashboard().smartReclaimableBytes(), ModEvents.scheduleIntervalMinutes(), CacheConfig.ENABLE_AUTO_CLEAN.get(), CacheConfig.ADAPTIVE_MODE.get(), CacheConfig.ENABLE_BACKUP.get(), mods, dimensions, prepared.backups(), openScreen, messageKey == null ? "" : messageKey, List.copyOf(messageArgs));
    }

    /**
     * Same layout as buildState but without filesystem data. Disk free is -1, scan counts and byte
     * totals are 0, and the mod, dimension and backup lists are empty. Config, lock state, context
     * and metrics are still current.
     */
    private static StatePayload skeletonState(ServerPlayer player, String messageKey, boolean openScreen, List<String> args) {
        MinecraftServer server = player.getServer();
        GameplayContext.Snapshot context = GameplayContext.snapshot(server);
        SparkInteg.Metrics metrics = SparkInteg.metrics();
        return new StatePayload(CacheCleanerMod.VERSION, SparkInteg.state(), SparkInteg.health(), metric(metrics.msptMinute()), metric(metrics.tps10s()), metric(metrics.cpuMinute()), -1L, context.players(), context.activity().name(), context.idleSeconds(), MaintenanceLockManager.isLocked(), MaintenanceLockManager.isLocked() ? MaintenanceLockManager.blockingSummary() : "", 0L, 0, 0L, 0L, 0L, ModEvents.scheduleIntervalMinutes(), CacheConfig.ENABLE_AUTO_CLEAN.get(), CacheConfig.ADAPTIVE_MODE.get(), CacheConfig.ENABLE_BACKUP.get(), List.of(), List.of(), List.of(), openScreen, messageKey == null ? "" : messageKey, List.copyOf(args));
    }

    /**
     * Evicts the oldest entries by build time until at most eight remain; for example, ten entries
     * lose their two oldest. Keys are collected into a list before removal begins.
     */
    private static void trimSnapshotCache() {
        if (SNAPSHOT_CACHE.size() <= MAX_SNAPSHOT_ENTRIES) return;
        SNAPSHOT_CACHE.entrySet().stream().sorted(Comparator.comparingLong(e -> e.getValue().time)).limit(Math.max(1, SNAPSHOT_CACHE.size() - MAX_SNAPSHOT_ENTRIES)).map(Map.Entry::getKey).toList().forEach(SNAPSHOT_CACHE::remove);
    }

    /**
     * Keeps only file names, the first eight in listBackups order, and yields an empty list on any
     * error.
     */
    private static List<String> backupNames(Path worldDir) {
        try { return CacheCleanerUtil.listBackups(worldDir).stream().map(p -> p.getFileName().toString()).limit(MAX_SNAPSHOT_ENTRIES).toList(); } catch (Exception ignored) { return List.of(); }
    }

    /**
     * The time is the System.currentTimeMillis value at which the state was built, and it is
     * compared against SNAPSHOT_CACHE_MS.
     */
    private record CachedState(long time, StatePayload state) {}
    /**
     * The result of prepareSnapshot, passed from the coordinator task to buildState.
     */
    private record FilesystemSnapshot(CacheCleanerUtil.DashboardData dashboard, List<CacheCleanerUtil.DimensionSummary> dimensions, List<String> backups, long diskFree) {}
    /**
     * Lets the STATUS task return its scan and gameplay snapshot as one value.
     */
    private record StatusData(CacheCleanerUtil.ScanResult scan, GameplayContext.Snapshot context) {}

    /**
     * The payload holds primitive doubles, so a missing metric travels as -1.
     */
    private static double metric(Double value) { return value == null ? -1D : value; }

    /**
     * The client bridge is looked up by name, so this class holds no compile-time reference to it.
     * open runs before applyState when the payload asks to open the screen. Lookup failures and
     * exceptions thrown by the bridge (wrapped as InvocationTargetException) are logged rather
     * than rethrown.
     */
    public static void handleStateOnClient(final StatePayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            try { Class<?> bridge = Class.forName("com.ixrivia.client.CacheCleanerClientBridge"); if (payload.openScreen()) bridge.getMethod("open").invoke(null); bridge.getMethod("applyState", StatePayload.class).invoke(null, payload); } catch (ReflectiveOperationException ex) { CacheCleanerLogger.log(CacheCleanerLogger.Level.WARN, "GUI_STATE_FAIL", 0L, ex.getClass().getSimpleName() + ": " + ex.getMessage()); }
        });
    }

    /**
     * The whole message is one action string, limited to 64 characters on both read and write.
     */
    public record ActionPayload(String action) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ActionPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(CacheCleanerMod.MOD_ID, "gui_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ActionPayload> STREAM_CODEC = new StreamCodec<>() {
            @Override public ActionPayload decode(RegistryFriendlyByteBuf b) { return new ActionPayload(b.readUtf(64)); }
            @Override public void encode(RegistryFriendlyByteBuf b, ActionPayload v) { b.writeUtf(v.action(), 64); }
        };
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ModRow(String id, long files, long reclaimableBytes, int score) {}
    public record DimensionRow(String id, int files, long candidateBytes, long smartBytes, int players) {}

    /**
     * The component order here, in withMessage, in decode and in encode must stay aligned. Any
     * added field has to be written and read at the same position.
     */
    public record StatePayload(String version, String sparkState, String sparkHealth, double mspt, double tps, double cpu, long diskFree, int players, String activity, long idleSeconds, boolean locked, String lockReason, long scannedFiles, int candidates, long safeBytes, long reviewBytes, long smartBytes, int scheduleMinutes, boolean autoClean, boolean adaptive, boolean backup, List<ModRow> mods, List<DimensionRow> dimensions, List<String> backups, boolean openScreen, String messageKey, List<String> messageArgs) implements CustomPacketPayload {
        /**
         * Copies every field and replaces only the message key, arguments and openScreen flag. A
         * null key becomes "".
         */
        public StatePayload withMessage(String key, List<String> args, boolean open) { return new StatePayload(version, sparkState, sparkHealth, mspt, tps, cpu, diskFree, players, activity, idleSeconds, locked, lockReason, scannedFiles, candidates, safeBytes, reviewBytes, smartBytes, scheduleMinutes, autoClean, adaptive, backup, mods, dimensions, backups, open, key == null ? "" : key, List.copyOf(args)); }
        public static final CustomPacketPayload.Type<StatePayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(CacheCleanerMod.MOD_ID, "gui_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> STREAM_CODEC = new StreamCodec<>() {
            @Override public StatePayload decode(RegistryFriendlyByteBuf b) {
                // Reads fields in exactly the order encode writes them, with the same string
                // limits: 32, 32, 128, 16 and 256 characters.
                String version = b.readUtf(32); String sparkState = b.readUtf(32); String sparkHealth = b.readUtf(128); double mspt=b.readDouble(); double tps=b.readDouble(); double cpu=b.readDouble(); long disk=b.readLong(); int players=b.readVarInt(); String activity=b.readUtf(16); long idle=b.readVarLong(); boolean locked=b.readBoolean(); String lockReason=b.readUtf(256); long scanned=b.readVarLong(); int candidates=b.readVarInt(); long safe=b.readLong(); long review=b.readLong(); long smart=b.readLong(); int schedule=b.readVarInt(); boolean auto=b.readBoolean(); boolean adaptive=b.readBoolean(); boolean backup=b.readBoolean();
                // Each row count read from the buffer is clamped to MAX_SNAPSHOT_ENTRIES before
                // rows are read.
                int modCount = Math.min(b.readVarInt(), MAX_SNAPSHOT_ENTRIES); List<ModRow> mods=new ArrayList<>(modCount); for(int i=0;i<modCount;i++) mods.add(new ModRow(b.readUtf(128), b.readVarLong(), b.readLong(), b.readVarInt()));
                int dimCount = Math.min(b.readVarInt(), MAX_SNAPSHOT_ENTRIES); List<DimensionRow> dims=new ArrayList<>(dimCount); for(int i=0;i<dimCount;i++) dims.add(new DimensionRow(b.readUtf(128), b.readVarInt(), b.readLong(), b.readLong(), b.readVarInt()));
                int backupCount = Math.min(b.readVarInt(), MAX_SNAPSHOT_ENTRIES); List<String> backups=new ArrayList<>(backupCount); for(int i=0;i<backupCount;i++) backups.add(b.readUtf(256));
                boolean openScreen=b.readBoolean(); String message=b.readUtf(128); int argCount=Math.min(b.readVarInt(), MAX_SNAPSHOT_ENTRIES); List<String> args=new ArrayList<>(argCount); for(int i=0;i<argCount;i++) args.add(b.readUtf(512));
                // The lists are wrapped with List.copyOf, so the decoded payload is immutable.
                return new StatePayload(version, sparkState, sparkHealth, mspt, tps, cpu, disk, players, activity, idle, locked, lockReason, scanned, candidates, safe, review, smart, schedule, auto, adaptive, backup, List.copyOf(mods), List.copyOf(dims), List.copyOf(backups), openScreen, message, List.copyOf(args));
            }
            @Override public void encode(RegistryFriendlyByteBuf b, StatePayload v) {
                // writeUtf fails on strings over the given limit. For example, an activity name
                // longer than 16 characters or a lock summary longer than 256 would stop the state
                // from being sent.
                b.writeUtf(v.version(), 32); b.writeUtf(v.sparkState(),32); b.writeUtf(v.sparkHealth(),128); b.writeDouble(v.mspt()); b.writeDouble(v.tps()); b.writeDouble(v.cpu()); b.writeLong(v.diskFree()); b.writeVarInt(v.players()); b.writeUtf(v.activity(),16); b.writeVarLong(v.idleSeconds()); b.writeBoolean(v.locked()); b.writeUtf(v.lockReason(),256); b.writeVarLong(v.scannedFiles()); b.writeVarInt(v.candidates()); b.writeLong(v.safeBytes()); b.writeLong(v.reviewBytes()); b.writeLong(v.smartBytes()); b.writeVarInt(v.scheduleMinutes()); b.writeBoolean(v.autoClean()); b.writeBoolean(v.adaptive()); b.writeBoolean(v.backup());
                // The count written is min(size, 8), and the same first eight rows are written
                // after it, so count and rows always agree.
                b.writeVarInt(Math.min(v.mods().size(), MAX_SNAPSHOT_ENTRIES)); for(ModRow m:v.mods().stream().limit(MAX_SNAPSHOT_ENTRIES).toList()){b.writeUtf(m.id(),128);b.writeVarLong(m.files());b.writeLong(m.reclaimableBytes());b.writeVarInt(m.score());}
                b.writeVarInt(Math.min(v.dimensions().size(), MAX_SNAPSHOT_ENTRIES)); for(DimensionRow d:v.dimensions().stream().limit(MAX_SNAPSHOT_ENTRIES).toList()){b.writeUtf(d.id(),128);b.writeVarInt(d.files());b.writeLong(d.candidateBytes());b.writeLong(d.smartBytes());b.writeVarInt(d.players());}
                // Backup names may be up to 256 characters, the message key up to 128, and each
                // argument up to 512, with at most eight arguments sent.
                b.writeVarInt(Math.min(v.backups().size(), MAX_SNAPSHOT_ENTRIES)); for(String backup:v.backups().stream().limit(MAX_SNAPSHOT_ENTRIES).toList()){b.writeUtf(backup,256);} b.writeBoolean(v.openScreen()); b.writeUtf(v.messageKey(),128); b.writeVarInt(Math.min(v.messageArgs().size(), MAX_SNAPSHOT_ENTRIES)); for(String arg:v.messageArgs().stream().limit(MAX_SNAPSHOT_ENTRIES).toList()){b.writeUtf(arg == null ? "" : arg,512);}
            }
        };
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
