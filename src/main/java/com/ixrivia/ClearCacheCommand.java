/*
 * Registers the operator-only /clearcache command tree and turns each subcommand into either an
 * immediate reply or a job handed to MaintenanceCoordinator. Heavy work (cleans, previews, scans,
 * reports, backup listing and restores) goes through submitAsync, which refuses new jobs while the
 * coordinator is busy and sends the task's result to a callback that builds chat output, or its
 * exception to a red error line. Light queries such as providers, context, locks, diagnostics,
 * history and schedule read current state directly and answer at once. Most output is built from
 * translation keys through line and button, and clean results are also recorded in
 * CacheCleanerStats and announced through ModEvents.
 */
package com.ixrivia;

import com.ixrivia.api.CacheCleanerAPI;
import com.ixrivia.maintenance.MaintenanceCoordinator;
import com.ixrivia.maintenance.MaintenanceLockManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class ClearCacheCommand {
    /**
     * Bundles the scan and the gameplay snapshot so the status task can hand both to its callback
     * as a single result value.
     */
    private record StatusData(CacheCleanerUtil.ScanResult scan, GameplayContext.Snapshot context) {
    }

    /**
     * Holds only static members, so instances are never needed.
     */
    private ClearCacheCommand() {}

    /**
     * Builds the whole command tree and registers it on the event's dispatcher; it has to run
     * during command registration, because that is the only place the dispatcher is taken from
     * here.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // The bare command runs a standard clean, and an integer from 1 to 3650 overrides the age
        // in days. Several spellings reach the same preview: "dry-run" and "preview" give a
        // standard preview, "preview smart", "smart dry-run" and "smart preview" give a smart one,
        // and "preview deep" and "deep dry-run" give a deep one. "smart deep dry-run" is the only
        // path that previews with both flags. Brigadier rejects out-of-range numbers before any
        // handler runs, and requires(hasPermission(2)) hides every branch from lower-level
        // sources.
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal("clearcache")
                .requires(source -> source.hasPermission(2))
                .executes(ctx -> runClean(ctx.getSource(), null, false))
                .then(Commands.argument("days", IntegerArgumentType.integer(1, 3650))
                        .executes(ctx -> runClean(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "days"), false)))
                .then(Commands.literal("dry-run")
                        .executes(ctx -> preview(ctx.getSource(), false, false)))
                .then(Commands.literal("preview")
                        .executes(ctx -> preview(ctx.getSource(), false, false))
                        .then(Commands.literal("smart")
                                .executes(ctx -> preview(ctx.getSource(), true, false)))
                        .then(Commands.literal("deep")
                                .executes(ctx -> preview(ctx.getSource(), false, true))))
                .then(Commands.literal("deep")
                        .executes(ctx -> runClean(ctx.getSource(), null, true))
                        .then(Commands.literal("dry-run")
                                .executes(ctx -> preview(ctx.getSource(), false, true))))
                .then(Commands.literal("smart")
                        .executes(ctx -> runSmartClean(ctx.getSource(), false))
                        .then(Commands.literal("dry-run")
                                .executes(ctx -> preview(ctx.getSource(), true, false)))
                        .then(Commands.literal("preview")
                                .executes(ctx -> preview(ctx.getSource(), true, false)))
                        .then(Commands.literal("deep")
                                .executes(ctx -> runSmartClean(ctx.getSource(), true))
                                .then(Commands.literal("dry-run")
                                        .executes(ctx -> preview(ctx.getSource(), true, true)))))
                .then(Commands.literal("history")
                        .executes(ctx -> history(ctx.getSource())))
                .then(Commands.literal("status")
                        .executes(ctx -> status(ctx.getSource())))
                .then(Commands.literal("schedule")
                        .executes(ctx -> scheduleInfo(ctx.getSource()))
                        .then(Commands.argument("minutes", IntegerArgumentType.integer(1, 1440))
                                .executes(ctx -> setSchedule(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "minutes")))))
                .then(Commands.literal("scan")
                        .executes(ctx -> scan(ctx.getSource())))
                .then(Commands.literal("list")
                        .executes(ctx -> list(ctx.getSource())))
                .then(Commands.literal("inspect")
                        .executes(ctx -> inspectUsage(ctx.getSource()))
                        .then(Commands.argument("index", IntegerArgumentType.integer(1, 100000))
                                .executes(ctx -> inspect(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "index")))))
                .then(Commands.literal("backups")
                        .executes(ctx -> backups(ctx.getSource())))
                .then(Commands.literal("report")
                        .executes(ctx -> report(ctx.getSource())))
                .then(Commands.literal("dimensions")
                        .executes(ctx -> dimensions(ctx.getSource())))
                .then(Commands.literal("mods")
                        .executes(ctx -> mods(ctx.getSource())))
                .then(Commands.literal("dashboard")
                        .executes(ctx -> dashboard(ctx.getSource())))
                .then(Commands.literal("providers")
                        .executes(ctx -> providers(ctx.getSource())))
                .then(Commands.literal("context")
                        .executes(ctx -> context(ctx.getSource())))
                .then(Commands.literal("locks")
                        .executes(ctx -> locks(ctx.getSource())))
                .then(Commands.literal("diagnostics")
                        .executes(ctx -> diagnostics(ctx.getSource())))
                .then(Commands.literal("menu")
                        .executes(ctx -> menu(ctx.getSource())))
                .then(Commands.literal("restore")
                        .executes(ctx -> restoreUsage(ctx.getSource()))
                        .then(Commands.argument("index", IntegerArgumentType.integer(1, 1000))
                                .executes(ctx -> restore(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "index"), false))
                                .then(Commands.literal("dry-run")
                                        .executes(ctx -> restore(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "index"), true)))));

        // The builder is used once here and not kept, so later changes to the tree must be made in
        // this method before registration.
        dispatcher.register(command);
    }

    /**
     * Resolves the world's root folder through the source's level. Each job resolves it before
     * submitting, so the task lambda captures only a Path and not the command source.
     */
    private static Path world(CommandSourceStack source) {
        return source.getLevel().getServer().getWorldPath(LevelResource.ROOT);
    }

    /**
     * Passing false means the reply goes only to the caller and is not broadcast to other
     * operators, unlike the clean reports, which pass true.
     */
    private static void sendSuccess(CommandSourceStack source, Component message) {
        source.sendSuccess(() -> message, false);
    }

    /**
     * Shared entry point for every background job. It returns 1 once the coordinator has accepted
     * the task and 0 when it has refused. A 1 does not mean the work has finished: the result
     * arrives later through success, or an exception arrives through the error handler.
     */
    private static <T> int submitAsync(
            CommandSourceStack source,
            MaintenanceCoordinator.State state,
            Callable<T> task,
            Consumer<T> success
    ) {
        MinecraftServer server = source.getServer();
        // A cheap early refusal that names the coordinator's current state, so a second command
        // gets a clear busy message instead of queuing behind the first.
        if (MaintenanceCoordinator.isBusy()) {
            source.sendFailure(line("cachecleaner.gui.maintenance_busy", ChatFormatting.YELLOW, MaintenanceCoordinator.state().name()));
            return 0;
        }
        // The error handler shows the exception's simple class name and message. For example, an
        // IOException with message "denied" becomes "IOException: denied", and a null message
        // appears as the text null.
        boolean accepted = MaintenanceCoordinator.trySubmit(
                state,
                task,
                server,
                success,
                error -> source.sendFailure(Component.translatable(
                        "cachecleaner.error.operation",
                        error.getClass().getSimpleName() + ": " + error.getMessage()
                ).withStyle(ChatFormatting.RED))
        );
        // trySubmit can still decline after the busy check passed, so this path repeats the same
        // busy message. Both refusal paths must keep returning 0.
        if (!accepted) {
            source.sendFailure(line("cachecleaner.gui.maintenance_busy", ChatFormatting.YELLOW, MaintenanceCoordinator.state().name()));
            return 0;
        }
        // Only acceptance is reported here; any failure inside the task reaches the player through
        // the error handler passed above.
        return 1;
    }

    private static int runClean(CommandSourceStack source, Integer ageDaysOverride, boolean deep) {
        // Metrics are sampled when the command is issued and again inside the callback, so the
        // before and after pair brackets the clean when it is stored by CacheCleanerStats.record.
        SparkInteg.Metrics before = SparkInteg.metrics();
        Path worldDir = world(source);
        // A null ageDaysOverride means the plain command was used with no days argument, and deep
        // is forwarded unchanged to both the clean and the report heading.
        return submitAsync(source, MaintenanceCoordinator.State.CLEANING, () -> CacheCleanerUtil.clean(worldDir, false, ageDaysOverride, deep, false), result -> {
            SparkInteg.Metrics after = SparkInteg.metrics();
            // A non-null failureReason ends the callback early: no stats entry, no report and no
            // clean event are produced for that run.
            if (result.failureReason() != null) {
                source.sendFailure(Component.translatable("cachecleaner.error.operation", result.failureReason()).withStyle(ChatFormatting.RED));
                return;
            }
            // History is written only when at least one file was deleted. A run that deleted
            // nothing still sends the report and posts the event below.
            if (result.filesDeleted() > 0) {
                CacheCleanerStats.record(
                        result.filesDeleted(),
                        result.bytesFreed(),
                        result.durationMs(),
                        before,
                        after,
                        source.getServer().getPlayerList().getPlayerCount(),
                        "MANUAL"
                );
            }

            // true lets the result be broadcast to other operators as well as the caller, because
            // a clean changes the world's files.
            source.sendSuccess(() -> buildReport(result, deep), true);
            // Fires for every successful result, including ones that deleted zero files.
            ModEvents.postCleanEvent(CacheCleanerEvent.Type.MANUAL, result.durationMs(), result.filesDeleted(), result.bytesFreed());
        });
    }

    private static int runSmartClean(CommandSourceStack source, boolean deep) {
        SparkInteg.Metrics before = SparkInteg.metrics();
        Path worldDir = world(source);
        // The same flow as runClean, but it calls smartClean, has no age override, and tags its
        // history entry SMART_MANUAL.
        return submitAsync(source, MaintenanceCoordinator.State.CLEANING, () -> CacheCleanerUtil.smartClean(worldDir, false, deep), result -> {
            SparkInteg.Metrics after = SparkInteg.metrics();
            if (result.failureReason() != null) {
                source.sendFailure(Component.translatable("cachecleaner.error.operation", result.failureReason()).withStyle(ChatFormatting.RED));
                return;
            }
            if (result.filesDeleted() > 0) {
                CacheCleanerStats.record(
                        result.filesDeleted(),
                        result.bytesFreed(),
                        result.durationMs(),
                        before,
                        after,
                        source.getServer().getPlayerList().getPlayerCount(),
                        "SMART_MANUAL"
                );
            }

            // The smart summary is appended after the standard report, so the deleted count and
            // freed bytes appear twice in different wording.
            MutableComponent message = buildReport(result, deep)
                    .append(Component.literal("\n"))
                    .append(line("cachecleaner.smart.summary", ChatFormatting.AQUA, result.filesDeleted(), CacheCleanerUtil.formatBytes(result.bytesFreed())));
            source.sendSuccess(() -> message, true);
            // The event type is MANUAL, the same as a standard clean. Only the stats reason string
            // tells the two apart.
            ModEvents.postCleanEvent(CacheCleanerEvent.Type.MANUAL, result.durationMs(), result.filesDeleted(), result.bytesFreed());
        });
    }

    private static int preview(CommandSourceStack source, boolean smart, boolean deep) {
        Path worldDir = world(source);
        // Runs under the SCANNING state, so a preview also blocks cleans and other jobs until it
        // finishes.
        return submitAsync(source, MaintenanceCoordinator.State.SCANNING, () -> CacheCleanerUtil.preview(worldDir, smart, deep), preview -> {
            MutableComponent message = line("cachecleaner.preview.title", ChatFormatting.GOLD)
                    .append(line("cachecleaner.preview.mode", ChatFormatting.GRAY, smart ? "SMART" : "STANDARD", deep))
                    .append(line("cachecleaner.preview.candidates", ChatFormatting.GRAY, preview.scannedCandidates()))
                    .append(line("cachecleaner.preview.selected", ChatFormatting.AQUA, preview.selectedCandidates()))
                    .append(line("cachecleaner.preview.bytes", ChatFormatting.GREEN, CacheCleanerUtil.formatBytes(preview.potentialBytes())))
                    .append(line("cachecleaner.preview.backup", ChatFormatting.GRAY, preview.backupFiles(), CacheCleanerUtil.formatBytes(preview.backupBytes())))
                    .append(line("cachecleaner.preview.truncated", ChatFormatting.YELLOW, preview.truncated()));
            // When the preview is blocked, only the block reason is shown, and the dimension and
            // namespace breakdowns are skipped entirely.
            if (preview.blocked()) {
                message = message.append(line("cachecleaner.preview.blocked", ChatFormatting.RED, preview.blockReason()));
            } else {
                if (!preview.byDimension().isEmpty()) {
                    message = message.append(line("cachecleaner.preview.dimensions", ChatFormatting.AQUA));
                }
                // Shows the eight largest dimensions by bytes, in descending order. With ten
                // dimensions, the two smallest are left out, and the heading above appears only
                // when the map is non-empty.
                for (Map.Entry<String, Long> e : preview.byDimension().entrySet().stream()
                        .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                        .limit(8)
                        .toList()) {
                    message = message.append(Component.literal("\n  " + e.getKey() + ": " + CacheCleanerUtil.formatBytes(e.getValue())).withStyle(ChatFormatting.GRAY));
                }
                // Namespaces follow the same pattern as dimensions: a heading only when there is
                // data, then at most eight entries, largest first.
                if (!preview.byNamespace().isEmpty()) {
                    message = message.append(line("cachecleaner.preview.namespaces", ChatFormatting.AQUA));
                }
                for (Map.Entry<String, Long> e : preview.byNamespace().entrySet().stream()
                        .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                        .limit(8)
                        .toList()) {
                    message = message.append(Component.literal("\n  " + e.getKey() + ": " + CacheCleanerUtil.formatBytes(e.getValue())).withStyle(ChatFormatting.GRAY));
                }
            }
            sendSuccess(source, message);
        });
    }

    /**
     * Formats a clean result as a multi-line chat message, shared by standard, deep and smart
     * cleans.
     */
    private static MutableComponent buildReport(CacheCleanerUtil.CleanResult result, boolean deep) {
        String freed = CacheCleanerUtil.formatBytes(result.bytesFreed());
        // Converts bytes to binary megabytes with one decimal place and Locale.ROOT, so the
        // decimal point is always a dot. For example, 5,767,168 bytes divided by 1,048,576 gives
        // "5.5".
        String mbBefore = String.format(Locale.ROOT, "%.1f", result.cacheBytesBefore() / (1024.0 * 1024.0));
        String mbAfter = String.format(Locale.ROOT, "%.1f", result.cacheBytesAfter() / (1024.0 * 1024.0));

        // Deep runs get a heading without a file count, while standard runs show how many files
        // were deleted.
        MutableComponent head = deep
                ? line("cachecleaner.report.deep", ChatFormatting.AQUA)
                : line("cachecleaner.report.files", ChatFormatting.GREEN, result.filesDeleted());
        return head
                .append(Component.literal("\n"))
                .append(line("cachecleaner.report.freed", ChatFormatting.GOLD, freed))
                .append(Component.literal("\n"))
                .append(line("cachecleaner.report.size", ChatFormatting.GRAY, mbBefore, mbAfter))
                .append(Component.literal("\n"))
                .append(line("cachecleaner.report.time", ChatFormatting.GRAY, result.durationMs()))
                .append(line("cachecleaner.report.skipped", ChatFormatting.YELLOW, result.skipped()))
                .append(result.truncated()
                        ? Component.literal("\n[scan budget reached]").withStyle(ChatFormatting.YELLOW)
                        : Component.empty())
                .append(Component.literal("\n"))
                .append(line("cachecleaner.report.folders", ChatFormatting.GRAY, String.join(", ", result.touchedFolders())));
    }

    /**
     * Reports totals only: candidate count, safe bytes, review bytes and how many files were
     * examined.
     */
    private static int scan(CommandSourceStack source) {
        Path worldDir = world(source);
        return submitAsync(source, MaintenanceCoordinator.State.SCANNING, () -> CacheCleanerUtil.scan(worldDir, null, false, false), scan -> source.sendSuccess(() -> line(
                "cachecleaner.scan.result",
                ChatFormatting.GRAY,
                scan.candidates().size(),
                CacheCleanerUtil.formatBytes(scan.safeBytes()),
                CacheCleanerUtil.formatBytes(scan.reviewBytes()),
                scan.scannedFiles()
        ), false));
    }

    private static int list(CommandSourceStack source) {
        Path worldDir = world(source);
        // The task returns just the candidate list, so the callback never sees the rest of the
        // scan result.
        return submitAsync(source, MaintenanceCoordinator.State.SCANNING, () -> CacheCleanerUtil.scan(worldDir, null, false, false).candidates(), candidates -> {
            MutableComponent message = line("cachecleaner.list.title", ChatFormatting.AQUA, candidates.size());
            // Caps the output at 20 entries. The displayed number i + 1 is the 1-based index that
            // inspect accepts.
            int limit = Math.min(20, candidates.size());
            for (int i = 0; i < limit; i++) {
                CacheCleanerUtil.Candidate c = candidates.get(i);
                // Both paths are made absolute and normalized before relativize, because
                // relativize needs two paths of the same kind. Backslashes become forward slashes
                // so Windows paths display the same as others.
                String relative = worldDir.toAbsolutePath().normalize().relativize(c.path().toAbsolutePath().normalize()).toString().replace('\\', '/');
                message = message.append(line(
                        "cachecleaner.list.entry",
                        ChatFormatting.GRAY,
                        i + 1,
                        relative,
                        CacheCleanerUtil.formatBytes(c.size()),
                        c.safety(),
                        c.safetyScore(),
                        c.smartScore(),
                        c.namespace()
                ));
            }
            sendSuccess(source, message);
        });
    }

    /**
     * Reached when inspect is typed without an index; it only prints usage and counts as a
     * success.
     */
    private static int inspectUsage(CommandSourceStack source) {
        source.sendSuccess(() -> line("cachecleaner.inspect.usage", ChatFormatting.YELLOW), false);
        return 1;
    }

    /**
     * Opens the client GUI and needs a player, so console or command-block sources get the
     * player-only message.
     */
    private static int menu(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayer();
            if (player == null) {
                source.sendFailure(Component.translatable("cachecleaner.gui.player_only"));
                return 0;
            }
            // Any exception while sending the open packet is caught below and shown as a generic
            // failure, returning 0.
            CacheCleanerNetwork.sendOpen(player);
            source.sendSuccess(
                    () -> Component.translatable("cachecleaner.gui.opening"),
                    false
            );
            return 1;
        } catch (Exception ex) {
            source.sendFailure(Component.translatable("cachecleaner.gui.action_failed"));
            return 0;
        }
    }

    private static int restoreUsage(CommandSourceStack source) {
        source.sendSuccess(() -> line("cachecleaner.restore.usage", ChatFormatting.YELLOW), false);
        return 1;
    }

    /**
     * Rescans on every call instead of reusing the list output. The index therefore refers to the
     * order of this fresh scan, which can differ from an earlier list if files changed in between.
     */
    private static int inspect(CommandSourceStack source, int index) {
        Path worldDir = world(source);
        return submitAsync(source, MaintenanceCoordinator.State.SCANNING, () -> CacheCleanerUtil.scan(worldDir, null, false, false).candidates(), candidates -> {
            // Brigadier only limits the index to 1 to 100000; the real bound is the candidate
            // count. For example, an index of 25 with 20 candidates is reported as invalid.
            if (index < 1 || index > candidates.size()) {
                source.sendFailure(line("cachecleaner.error.invalid_candidate", ChatFormatting.RED));
                return;
            }
            // Converts the 1-based index shown to players into the 0-based list position.
            CacheCleanerUtil.Candidate c = candidates.get(index - 1);
            String relative = worldDir.toAbsolutePath().normalize().relativize(c.path().toAbsolutePath().normalize()).toString().replace('\\', '/');
            source.sendSuccess(() -> line(
                    "cachecleaner.inspect.result",
                    ChatFormatting.GRAY,
                    index,
                    relative,
                    CacheCleanerUtil.formatBytes(c.size()),
                    c.safety(),
                    c.safetyScore(),
                    c.smartScore(),
                    c.namespace(),
                    c.provider(),
                    c.reason(),
                    CacheCleanerStats.formatTime(c.lastModified())
            ), false);
        });
    }

    private static int backups(CommandSourceStack source) {
        Path worldDir = world(source);
        // Uses the REPORTING state. The numbering shown here matches the index used by restore,
        // since both call listBackups.
        return submitAsync(source, MaintenanceCoordinator.State.REPORTING, () -> CacheCleanerUtil.listBackups(worldDir), backups -> {
            MutableComponent message = line("cachecleaner.backups.title", ChatFormatting.AQUA, backups.size());
            for (int i = 0; i < backups.size(); i++) {
                Path p = backups.get(i);
                // File sizes are read inside the callback, and an unreadable backup shows as 0
                // bytes instead of aborting the listing.
                message = message.append(line("cachecleaner.backups.entry", ChatFormatting.GRAY, i + 1, p.getFileName(), CacheCleanerUtil.formatBytes(size(p))));
            }
            sendSuccess(source, message);
        });
    }

    private static int report(CommandSourceStack source) {
        Path worldDir = world(source);
        // One report supplies the totals and three breakdowns; each breakdown shows its ten
        // largest entries, sorted by bytes descending.
        return submitAsync(source, MaintenanceCoordinator.State.REPORTING, () -> CacheCleanerUtil.report(worldDir, false), report -> {
            MutableComponent message = line("cachecleaner.report.title", ChatFormatting.AQUA)
                    .append(line("cachecleaner.report.candidates", ChatFormatting.GRAY, report.scan().candidates().size()))
                    .append(line("cachecleaner.report.reclaimable", ChatFormatting.GRAY, CacheCleanerUtil.formatBytes(report.scan().safeBytes() + report.scan().reviewBytes())))
                    .append(line("cachecleaner.report.byArea", ChatFormatting.AQUA));
            for (Map.Entry<String, Long> e : report.byArea().entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed()).limit(10).toList()) {
                message = message.append(Component.literal("\n  " + e.getKey() + ": " + CacheCleanerUtil.formatBytes(e.getValue())).withStyle(ChatFormatting.GRAY));
            }
            message = message.append(line("cachecleaner.report.byDimension", ChatFormatting.AQUA));
            for (Map.Entry<String, Long> e : report.byDimension().entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed()).limit(10).toList()) {
                message = message.append(Component.literal("\n  " + e.getKey() + ": " + CacheCleanerUtil.formatBytes(e.getValue())).withStyle(ChatFormatting.GRAY));
            }
            message = message.append(line("cachecleaner.report.byNamespace", ChatFormatting.AQUA));
            for (Map.Entry<String, Long> e : report.byNamespace().entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed()).limit(10).toList()) {
                message = message.append(Component.literal("\n  " + e.getKey() + ": " + CacheCleanerUtil.formatBytes(e.getValue())).withStyle(ChatFormatting.GRAY));
            }
            sendSuccess(source, message);
        });
    }

    private static int dimensions(CommandSourceStack source) {
        Path worldDir = world(source);
        // The player snapshot is taken in the callback, after the summary finished, so player
        // counts reflect the moment of display and not the moment the scan started.
        return submitAsync(source, MaintenanceCoordinator.State.REPORTING, () -> CacheCleanerUtil.summarizeByDimension(worldDir, false), dimensions -> {
            GameplayContext.Snapshot context = GameplayContext.snapshot(source.getServer());
            MutableComponent message = line("cachecleaner.dimensions.title", ChatFormatting.AQUA, dimensions.size());
            if (dimensions.isEmpty()) {
                message = message.append(line("cachecleaner.dimensions.none", ChatFormatting.GRAY));
            }
            for (CacheCleanerUtil.DimensionSummary summary : dimensions.values().stream()
                    .sorted(Comparator.comparingLong(CacheCleanerUtil.DimensionSummary::candidateBytes).reversed())
                    .limit(15)
                    .toList()) {
                // Dimensions with no players currently present default to 0 instead of being
                // skipped.
                int activePlayers = context.playersByDimension().getOrDefault(summary.dimension(), 0);
                message = message.append(Component.literal(
                        "\n• " + summary.dimension()
                                + " — " + summary.candidateFiles() + " file(s), "
                                + CacheCleanerUtil.formatBytes(summary.candidateBytes())
                                + ", smart " + CacheCleanerUtil.formatBytes(summary.smartBytes())
                                + ", players " + activePlayers
                ).withStyle(ChatFormatting.GRAY));
            }
            sendSuccess(source, message);
        });
    }

    private static int mods(CommandSourceStack source) {
        Path worldDir = world(source);
        // Builds the full dashboard but keeps only the per-mod map, sorted by reclaimable bytes
        // with at most 15 shown.
        return submitAsync(source, MaintenanceCoordinator.State.REPORTING, () -> CacheCleanerUtil.dashboard(worldDir).mods(), mods -> {
            List<CacheCleanerUtil.ModSummary> entries = mods.values().stream()
                    .sorted(Comparator.comparingLong(CacheCleanerUtil.ModSummary::reclaimableBytes).reversed())
                    .limit(15)
                    .toList();
            // The title counts every mod in the map, even though only the top 15 are listed below.
            MutableComponent message = line("cachecleaner.mods.title", ChatFormatting.AQUA, mods.size());
            if (entries.isEmpty()) {
                message = message.append(Component.literal("\n")
                        .append(line("cachecleaner.mods.none", ChatFormatting.GRAY)));
            } else {
                for (CacheCleanerUtil.ModSummary summary : entries) {
                    message = message.append(Component.literal("\n• " + summary.modId() + " — " + summary.files() + " file(s), "
                            + CacheCleanerUtil.formatBytes(summary.reclaimableBytes()) + " reclaimable, score " + summary.smartScore()).withStyle(ChatFormatting.GRAY));
                }
            }
            sendSuccess(source, message);
        });
    }

    private static int dashboard(CommandSourceStack source) {
        Path worldDir = world(source);
        return submitAsync(source, MaintenanceCoordinator.State.REPORTING, () -> CacheCleanerUtil.dashboard(worldDir), dashboard -> {
            SparkInteg.Metrics metrics = SparkInteg.metrics();
            // -1 marks an unknown free-space value. If the file store lookup fails, the exception
            // is swallowed and the disk line shows "-".
            long diskFree = -1L;
            try {
                diskFree = Files.getFileStore(worldDir).getUsableSpace();
            } catch (Exception ignored) {
            }

            CacheCleanerUtil.ScanResult scan = dashboard.report().scan();
            GameplayContext.Snapshot context = GameplayContext.snapshot(source.getServer());
            MutableComponent message = line("cachecleaner.dashboard.title", ChatFormatting.AQUA)
                    .append(line("cachecleaner.dashboard.spark", ChatFormatting.GRAY, SparkInteg.state(), SparkInteg.health()))
                    .append(line(
                            "cachecleaner.dashboard.performance",
                            ChatFormatting.GRAY,
                            metrics.msptMinute() == null ? "-" : String.format(Locale.ROOT, "%.1f", metrics.msptMinute()),
                            metrics.tps10s() == null ? "-" : String.format(Locale.ROOT, "%.1f", metrics.tps10s()),
                            metrics.cpuMinute() == null ? "-" : String.format(Locale.ROOT, "%.1f%%", metrics.cpuMinute())
                    ))
                    .append(line(
                            "cachecleaner.dashboard.context",
                            ChatFormatting.GRAY,
                            context.activity().name(),
                            context.players(),
                            context.idleSeconds()
                    ))
                    .append(line(
                            "cachecleaner.dashboard.lock",
                            MaintenanceLockManager.isLocked() ? ChatFormatting.RED : ChatFormatting.GREEN,
                            MaintenanceLockManager.isLocked() ? MaintenanceLockManager.blockingSummary() : "none"
                    ))
                    .append(line("cachecleaner.dashboard.disk", ChatFormatting.GRAY, diskFree < 0 ? "-" : CacheCleanerUtil.formatBytes(diskFree)))
                    .append(line("cachecleaner.dashboard.scan", ChatFormatting.GRAY, scan.scannedFiles(), scan.candidates().size(), CacheCleanerUtil.formatBytes(scan.safeBytes() + scan.reviewBytes())))
                    .append(line("cachecleaner.dashboard.smart", ChatFormatting.GREEN, CacheCleanerUtil.formatBytes(dashboard.smartReclaimableBytes())))
                    .append(line("cachecleaner.dashboard.topmods", ChatFormatting.AQUA));
            // Lists the five mods with the most reclaimable bytes, unstyled, below the topmods
            // heading.
            for (CacheCleanerUtil.ModSummary summary : dashboard.mods().values().stream()
                    .sorted(Comparator.comparingLong(CacheCleanerUtil.ModSummary::reclaimableBytes).reversed())
                    .limit(5)
                    .toList()) {
                message = message.append(Component.literal("\n• " + summary.modId() + ": " + CacheCleanerUtil.formatBytes(summary.reclaimableBytes())));
            }

            // The buttons run real commands when clicked, including an immediate standard clean,
            // and each click passes through the same permission check as typing the command.
            message = message.append(Component.literal("\n\n"))
                    .append(button("cachecleaner.click.clean", "cachecleaner.click.clean.hover", "/clearcache"))
                    .append(Component.literal(" "))
                    .append(button("cachecleaner.click.dryrun", "cachecleaner.click.dryrun.hover", "/clearcache preview smart"))
                    .append(Component.literal(" "))
                    .append(button("cachecleaner.click.smart", "cachecleaner.click.smart.hover", "/clearcache smart"));

            sendSuccess(source, message);
        });
    }

    /**
     * Answers at once without the coordinator and returns the provider count as the command
     * result, so zero providers yields 0.
     */
    private static int providers(CommandSourceStack source) {
        MutableComponent message = line("cachecleaner.providers.title", ChatFormatting.AQUA, CacheCleanerAPI.providers().size());
        for (CacheCleanerAPI.CacheProvider provider : CacheCleanerAPI.providers().values()) {
            message = message.append(line(
                    "cachecleaner.providers.entry",
                    ChatFormatting.GRAY,
                    provider.modId(),
                    provider.name(),
                    provider.relativePath(),
                    provider.safetyLevel()
            ));
        }
        message = message.append(line("cachecleaner.providers.locks", ChatFormatting.GRAY, CacheCleanerAPI.activeMaintenanceLocks().size()));
        sendSuccess(source, message);
        return CacheCleanerAPI.providers().size();
    }

    private static int context(CommandSourceStack source) {
        // Reads the live gameplay snapshot directly; the per-dimension block appears only when at
        // least one dimension has players.
        GameplayContext.Snapshot context = GameplayContext.snapshot(source.getServer());
        MutableComponent message = line("cachecleaner.context.title", ChatFormatting.AQUA)
                .append(line("cachecleaner.context.state", ChatFormatting.GRAY, context.activity()))
                .append(line("cachecleaner.context.players", ChatFormatting.GRAY, context.players()))
                .append(line("cachecleaner.context.idle", ChatFormatting.GRAY, context.idleSeconds()));
        if (!context.playersByDimension().isEmpty()) {
            message = message.append(line("cachecleaner.context.dimensions", ChatFormatting.AQUA));
            for (Map.Entry<String, Integer> entry : context.playersByDimension().entrySet()) {
                message = message.append(Component.literal("\n  " + entry.getKey() + ": " + entry.getValue()).withStyle(ChatFormatting.GRAY));
            }
        }
        sendSuccess(source, message);
        return 1;
    }

    private static int locks(CommandSourceStack source) {
        // The locks come from the public API. The command result is the lock count, so 0 means no
        // locks are active.
        List<MaintenanceLockManager.LockInfo> locks = CacheCleanerAPI.activeMaintenanceLocks();
        // The title is green when there are no locks and red otherwise.
        MutableComponent message = line("cachecleaner.locks.title", locks.isEmpty() ? ChatFormatting.GREEN : ChatFormatting.RED, locks.size());
        if (locks.isEmpty()) {
            message = message.append(line("cachecleaner.locks.none", ChatFormatting.GRAY));
        }
        for (MaintenanceLockManager.LockInfo lock : locks) {
            message = message.append(Component.literal("\n• " + lock.owner() + " — " + lock.reason() + " [" + lock.id() + "]").withStyle(ChatFormatting.YELLOW));
        }
        sendSuccess(source, message);
        return locks.size();
    }

    private static int diagnostics(CommandSourceStack source) {
        Path worldDir = world(source);
        // Stays "unknown" if the file store cannot be queried, and becomes something like "4.2 GB
        // free" when the query succeeds.
        String disk = "unknown";
        try {
            disk = CacheCleanerUtil.formatBytes(Files.getFileStore(worldDir).getUsableSpace()) + " free";
        } catch (Exception ignored) {
        }
        SparkInteg.Metrics metrics = SparkInteg.metrics();
        GameplayContext.Snapshot context = GameplayContext.snapshot(source.getServer());
        MutableComponent message = line("cachecleaner.diagnostics.title", ChatFormatting.AQUA)
                .append(line("cachecleaner.diagnostics.version", ChatFormatting.GRAY, CacheCleanerMod.VERSION))
                .append(line("cachecleaner.diagnostics.profile", ChatFormatting.GRAY, CacheConfig.normalizedProfile()))
                .append(line("cachecleaner.diagnostics.spark", ChatFormatting.GRAY, SparkInteg.state()))
                .append(line("cachecleaner.diagnostics.spark_health", ChatFormatting.GRAY, SparkInteg.health()))
                .append(line("cachecleaner.diagnostics.disk", ChatFormatting.GRAY, disk))
                .append(line("cachecleaner.diagnostics.adaptive", ChatFormatting.GRAY, CacheConfig.ADAPTIVE_MODE.get()))
                .append(line("cachecleaner.diagnostics.players", ChatFormatting.GRAY, context.players()))
                .append(line("cachecleaner.context.state", ChatFormatting.GRAY, context.activity()))
                .append(line("cachecleaner.context.idle", ChatFormatting.GRAY, context.idleSeconds()))
                .append(line("cachecleaner.locks.count", ChatFormatting.GRAY, CacheCleanerAPI.activeMaintenanceLocks().size()));
        // Spark metrics are optional, and each line is added only when its value is present,
        // unlike the dashboard, which prints "-".
        if (metrics.msptMinute() != null) {
            message = message.append(line("cachecleaner.diagnostics.mspt", ChatFormatting.GRAY, metrics.msptMinute()));
        }
        if (metrics.tps10s() != null) {
            message = message.append(line("cachecleaner.diagnostics.tps", ChatFormatting.GRAY, metrics.tps10s()));
        }
        if (metrics.cpuMinute() != null) {
            message = message.append(line("cachecleaner.diagnostics.cpu", ChatFormatting.GRAY, metrics.cpuMinute()));
        }
        sendSuccess(source, message);
        return 1;
    }

    private static int restore(CommandSourceStack source, int index, boolean dryRun) {
        Path worldDir = world(source);
        // Both the backup listing and the restore run inside the task under the RESTORING state,
        // so the index is resolved against the backup list at run time.
        return submitAsync(source, MaintenanceCoordinator.State.RESTORING, () -> {
            List<Path> backups = CacheCleanerUtil.listBackups(worldDir);
            // An out-of-range index yields the text "invalid backup" instead of throwing, and the
            // callback shows it as a failure.
            if (index < 1 || index > backups.size()) {
                return "invalid backup";
            }
            return CacheCleanerUtil.restoreBackup(worldDir, backups.get(index - 1), dryRun);
        }, result -> {
            // Success is decided by the text restoreBackup returns: only results starting with
            // "restore completed" or "restore preview" count as success. Any other text, including
            // "invalid backup", is shown in red.
            boolean success = result != null && (result.startsWith("restore completed") || result.startsWith("restore preview"));
            if (success) {
                // Dry runs are shown in yellow and real restores in green.
                source.sendSuccess(() -> Component.literal(result).withStyle(dryRun ? ChatFormatting.YELLOW : ChatFormatting.GREEN), false);
            } else {
                source.sendFailure(Component.literal(result == null ? "restore failed" : result).withStyle(ChatFormatting.RED));
            }
        });
    }

    /**
     * Returns 0 for any path whose size cannot be read, so one bad backup does not break the
     * listing.
     */
    private static long size(Path path) {
        try {
            return Files.size(path);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static int history(CommandSourceStack source) {
        // Reads the recorded history directly. Only runs that deleted at least one file ever reach
        // this list.
        List<CacheCleanerStats.Entry> history = CacheCleanerStats.history();
        if (history.isEmpty()) {
            source.sendSuccess(() -> line("cachecleaner.history.none", ChatFormatting.GRAY), false);
            // An empty history returns 0, which marks the command as having produced nothing.
            return 0;
        }

        MutableComponent message = line("cachecleaner.history.title", ChatFormatting.AQUA);
        int index = 1;
        for (CacheCleanerStats.Entry entry : history) {
            // The post-increment numbers entries from 1, and each row shows time, files, bytes,
            // duration in milliseconds and reason.
            message = message.append(Component.literal("\n" + index++ + ". "
                            + CacheCleanerStats.formatTime(entry.timeMs)
                            + " | " + entry.files
                            + " | " + CacheCleanerUtil.formatBytes(entry.bytes)
                            + " | " + entry.durationMs + "ms"
                            + " | " + entry.reason)
                    .withStyle(ChatFormatting.GRAY));
        }

        sendSuccess(source, message);
        return history.size();
    }

    private static int status(CommandSourceStack source) {
        Path worldDir = world(source);
        // The scan and the gameplay snapshot are both taken inside the task and returned together
        // as StatusData.
        return submitAsync(source, MaintenanceCoordinator.State.SCANNING, () -> new StatusData(CacheCleanerUtil.scan(worldDir, null, false, true), GameplayContext.snapshot(source.getServer())), data -> {
            CacheCleanerUtil.ScanResult scan = data.scan();
            GameplayContext.Snapshot context = data.context();
            MutableComponent message = line("cachecleaner.status.title", ChatFormatting.AQUA)
                    .append(line("cachecleaner.diagnostics.version", ChatFormatting.GRAY, CacheCleanerMod.VERSION))
                    .append(line("cachecleaner.status.last", ChatFormatting.GRAY,
                            CacheCleanerStats.lastCleanMs() == 0
                                    ? line("cachecleaner.status.last.never", ChatFormatting.GRAY)
                                    : Component.literal(CacheCleanerStats.formatTime(CacheCleanerStats.lastCleanMs()))
                    ))
                    .append(line("cachecleaner.status.total", ChatFormatting.GRAY, CacheCleanerUtil.formatBytes(CacheCleanerStats.totalFreedBytes())))
                    .append(line("cachecleaner.status.cache", ChatFormatting.GRAY, CacheCleanerUtil.formatBytes(scan.safeBytes() + scan.reviewBytes())))
                    .append(line("cachecleaner.status.smart", ChatFormatting.GREEN, CacheCleanerUtil.formatBytes(scan.candidates().stream()
                            .filter(c -> c.autoReclaimable() && c.smartScore() >= CacheConfig.MIN_AUTO_SCORE.get())
                            .mapToLong(CacheCleanerUtil.Candidate::size)
                            .sum())))
                    .append(line("cachecleaner.status.interval", ChatFormatting.GRAY, ModEvents.scheduleIntervalMinutes()))
                    .append(line("cachecleaner.dashboard.spark", ChatFormatting.GRAY, SparkInteg.state(), SparkInteg.health()))
                    .append(line("cachecleaner.context.state", ChatFormatting.GRAY, context.activity().name()))
                    .append(line("cachecleaner.locks.count", ChatFormatting.GRAY, CacheCleanerAPI.activeMaintenanceLocks().size()));

            // Metrics are read in the callback, after the scan, and only mspt and tps are shown
            // here, each only when present.
            SparkInteg.Metrics metrics = SparkInteg.metrics();
            if (metrics.msptMinute() != null) {
                message = message.append(line("cachecleaner.diagnostics.mspt", ChatFormatting.GRAY, metrics.msptMinute()));
            }
            if (metrics.tps10s() != null) {
                message = message.append(line("cachecleaner.diagnostics.tps", ChatFormatting.GRAY, metrics.tps10s()));
            }
            // The final message is copied into its own variable because the supplier passed to
            // sendSuccess needs a variable that is not reassigned.
            MutableComponent finalMessage = message
                    .append(Component.literal("\n"))
                    .append(button("cachecleaner.click.clean", "cachecleaner.click.clean.hover", "/clearcache"))
                    .append(Component.literal(" "))
                    .append(button("cachecleaner.click.dryrun", "cachecleaner.click.dryrun.hover", "/clearcache preview smart"))
                    .append(Component.literal(" "))
                    .append(button("cachecleaner.click.deep", "cachecleaner.click.deep.hover", "/clearcache deep"));
            source.sendSuccess(() -> finalMessage, false);
        });
    }

    /**
     * Shows the current scheduled interval without changing it.
     */
    private static int scheduleInfo(CommandSourceStack source) {
        source.sendSuccess(() -> line("cachecleaner.schedule.current", ChatFormatting.GRAY, ModEvents.scheduleIntervalMinutes()), false);
        return 1;
    }

    /**
     * Brigadier limits minutes to 1 to 1440. The new interval is applied through ModEvents before
     * the confirmation, which is broadcast to operators.
     */
    private static int setSchedule(CommandSourceStack source, int minutes) {
        ModEvents.setScheduleInterval(minutes);
        source.sendSuccess(() -> line("cachecleaner.schedule.set", ChatFormatting.GREEN, minutes), true);
        return 1;
    }

    // Enums are passed by name and nulls as text so the translation arguments stay plain values.
    private static MutableComponent line(String key, ChatFormatting color, Object... args) {
        // Writes into a new array, so the caller's varargs array is never modified. For example,
        // args (State.CLEANING, null, 5) become ("CLEANING", "null", 5).
        Object[] safeArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Enum<?> e) {
                safeArgs[i] = e.name();
            } else if (arg == null) {
                safeArgs[i] = "null";
            } else {
                safeArgs[i] = arg;
            }
        }
        // The color applies to the whole translated line, including any arguments that are
        // themselves components.
        return Component.translatable(key, safeArgs).withStyle(color);
    }

    /**
     * Builds a green clickable label whose click runs the command as the clicking player and whose
     * hover shows a translated hint.
     */
    private static MutableComponent button(String labelKey, String hoverKey, String command) {
        return Component.translatable(labelKey)
                .withStyle(Style.EMPTY
                        .withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.translatable(hoverKey))));
    }
}
