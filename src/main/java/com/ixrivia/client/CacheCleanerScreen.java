/*
 * A client-side Minecraft GUI that draws a fixed 1160×700 design canvas, scaled to fit the window,
 * with ten tabs of server cache, performance and local storage panels. Server data arrives through
 * the static applyState, which caches the payload and rebuilds the buttons; local disk figures
 * come from SystemCacheManager snapshots read each frame. Each frame, render maps the mouse into
 * canvas coordinates through transform, takes positions from layout(), and draws navigation, tab
 * content, action buttons, footer and any modal in that order. mouseClicked tests the close box,
 * open modals and row areas, then the buttons built by rebuildButtons. Server commands go through
 * action and local jobs through SystemCacheManager's async calls; both set actionPending until a
 * reply, a callback or tick's timeout clears it.
 */
package com.ixrivia.client;

import com.ixrivia.CacheCleanerMod;
import com.ixrivia.CacheCleanerNetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Holds one payload shared by all instances in a static field, plus per-instance UI state: tab,
 * selection, paging, pending flags and the footer notice. All drawing and hit testing use
 * design-canvas coordinates, never raw window pixels, so rectangles computed in render and in
 * mouseClicked must agree.
 */
public final class CacheCleanerScreen extends Screen {
    /**
     * Palette values are packed ARGB ints passed straight to GuiGraphics.fill and drawString. They
     * are negative because the alpha byte sets the int's sign bit.
     */
    private static final int bg_overlay = -1207300589;
    private static final int panel = -200009183;
    private static final int panel_alt = -15064533;
    private static final int panel_soft = -15328220;
    private static final int border = -13418419;
    private static final int accent = -2049940;
    private static final int text = -1512209;
    private static final int muted = -6641741;
    private static final int good = -9054566;
    private static final int warn = -1653906;
    private static final int bad = -35210;
    private static final int info = -8926993;

    /**
     * Virtual canvas size; transform scales it to the window and centres it. The panel fills it
     * with a 20-unit margin on every side: 20 + 1120 + 20 = 1160 and 20 + 660 + 20 = 700.
     */
    private static final int design_w = 1160;
    private static final int design_h = 700;
    private static final int panel_x = 20;
    private static final int panel_y = 20;
    private static final int panel_w = 1120;
    private static final int panel_h = 660;
    private static final int header_h = 54;
    private static final int nav_h = 34;
    /**
     * The content column sits 26 units inside the panel on each side: 46 - 20 = 26 and 1068 = 1120
     * - 2 × 26, so its right edge is 1114.
     */
    private static final int content_x = 46;
    private static final int content_w = 1068;
    /**
     * Content starts at 162, just below the two-row tab strip, whose backing fill ends at 82 + 34
     * × 2 + 8 + 6 = 158.
     */
    private static final int content_top = 162;
    /**
     * layout() uses footer_h and action_h to stack the action-button rows upward from the footer.
     */
    private static final int footer_h = 30;
    private static final int action_h = 44;

    /**
     * Last payload passed to applyState. It is static, so it outlives a closed screen and can be
     * updated while no instance is shown. It is null until the first payload; render then shows
     * only the loading text, because the tab renderers read it without null checks.
     */
    private static CacheCleanerNetwork.StatePayload state;
    /**
     * Index into the ten tab keys in rebuildButtons. renderContent maps 1 to 9 to their panels and
     * any other value to the overview.
     */
    private int tab = 0;
    /**
     * Shared by the storage and inspector tabs. Storage rows treat it as an index into the
     * snapshot's own order; inspector rows treat it as an index into the sorted list from
     * inspectorSources. -1 means no source is selected.
     */
    private int selectedSourceIndex = 0;
    /**
     * Zero-based page of four inspector rows. renderInspector clamps it when the number of sources
     * shrinks.
     */
    private int inspectorPage = 0;
    private InspectorSort inspectorSort = InspectorSort.RECLAIMABLE;
    /**
     * Time the last request was sent. tick sends REFRESH on its own once more than 5000 ms have
     * passed since then.
     */
    private long lastRefresh;
    /**
     * While true, render draws the restore modal and mouseClicked swallows every left click except
     * the modal's buttons.
     */
    private boolean confirmRestore;
    /**
     * Holds null, GPU or MINECRAFT. A non-null value opens the local cleanup confirmation modal;
     * on confirm, any value other than GPU runs the Minecraft cleanup.
     */
    private String confirmLocalAction;
    /**
     * Set when a request or local job starts. It is cleared by the job's reply or callback, by
     * applyState, by removed, or by the timeout in tick. While it is true, action drops every
     * command except REFRESH.
     */
    private boolean actionPending;

    /**
     * Sort orders for the inspector list. The order matches the four sort buttons from left to
     * right.
     */
    private enum InspectorSort { RECLAIMABLE, SIZE, FILES, OLDEST }
    /**
     * The footer shows this notice instead of the status line while noticeUntil is in the future
     * and the text is not blank.
     */
    private String noticeText = "";
    private long noticeUntil;
    private long actionStartedAt;
    private int noticeColor = info;
    /**
     * If no reply clears actionPending within 8000 ms, tick clears it and shows a timeout notice,
     * so commands are not blocked for good.
     */
    private static final long action_timeout_ms = 8000L;
    /**
     * Throttle time for automatic storage scans. Entering the storage tab scans only if this is
     * more than 5000 ms old; tick rescans after 10000 ms.
     */
    private long localScanAt;
    /**
     * rebuildButtons rebuilds this list from scratch. It holds the nav tabs and the current tab's
     * action buttons, which render draws in two separate passes.
     */
    private final List<ActionButton> buttons = new ArrayList<>();

    public CacheCleanerScreen(Component title) {
        super(title);
    }

    /**
     * Can run whatever screen is open. Performance history is recorded for every payload, but the
     * notice, the pending reset and the button rebuild apply only when this screen is current. The
     * rebuild is needed because settings toggle labels read the new payload.
     */
    public static void applyState(CacheCleanerNetwork.StatePayload next) {
        state = next;
        PerformanceHistory.record(next.mspt(), next.tps(), next.cpu());
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof CacheCleanerScreen screen) {
            screen.actionPending = false;
            screen.actionStartedAt = 0L;
            // Only a non-blank messageKey produces a notice; otherwise any earlier notice is left
            // to expire on its own.
            if (next.messageKey() != null && !next.messageKey().isBlank()) {
                try {
                    // The payload's argument list goes to translatable as an array; the notice
                    // lasts 6500 ms.
                    screen.noticeText = Component.translatable(next.messageKey(), next.messageArgs().toArray()).getString();
                    screen.noticeUntil = System.currentTimeMillis() + 6500L;
                    String key = next.messageKey();
                    // The colour comes from substrings of the key, checked in priority order:
                    // failed, blocked or no_permission gives bad; otherwise empty or none gives
                    // warn; anything else gives good. A key containing both failed and none
                    // therefore shows bad.
                    screen.noticeColor = key.contains("failed") || key.contains("blocked") || key.contains("no_permission") ? bad : (key.contains("empty") || key.contains("none") ? warn : good);
                } catch (RuntimeException ex) {
                    // If building the translated text throws, the raw key is shown in warn colour
                    // so the reply still appears.
                    screen.noticeText = next.messageKey();
                    screen.noticeUntil = System.currentTimeMillis() + 6500L;
                    screen.noticeColor = warn;
                }
            }
            screen.rebuildButtons();
        }
    }

    /**
     * Runs when the screen is set up. It records hardware strings, refreshes the session tracker
     * and builds the buttons for the current tab; the buttons use canvas coordinates, so window
     * size plays no part here.
     */
    @Override
    protected void init() {
        super.init();
        HardwareInfo.captureFromRenderThread();
        GamingSessionTracker.touch();
        rebuildButtons();
    }

    /**
     * On close, clears this instance's pending and confirmation flags. The static payload is kept
     * for the next time the screen opens.
     */
    @Override
    public void removed() {
        actionPending = false;
        actionStartedAt = 0L;
        confirmLocalAction = null;
        super.removed();
    }

    /**
     * Recreates every clickable rectangle for the current tab from layout(), the payload and the
     * selection. Call it after anything that changes the tab, toggle values or action-row count;
     * otherwise clicks hit outdated rectangles and labels show old values.
     */
    private void rebuildButtons() {
        buttons.clear();
        Layout l = layout();
        String[] tabs = {"cachecleaner.gui.tab.overview","cachecleaner.gui.tab.mods","cachecleaner.gui.tab.dimensions","cachecleaner.gui.tab.settings","cachecleaner.gui.tab.safety","cachecleaner.gui.tab.backups","cachecleaner.gui.tab.system","cachecleaner.gui.tab.storage","cachecleaner.gui.tab.inspector","cachecleaner.gui.tab.history"};
        int gap = 8;
        int columns = 5;
        // Five equal columns with 8-unit gaps: (1068 - 32) / 5 = 207 wide. The ten tabs therefore
        // form two rows, at y 82 and 82 + 34 + 8 = 124.
        int tabW = (l.contentW() - gap * (columns - 1)) / columns;
        for (int i = 0; i < tabs.length; i++) {
            // The index is copied into an effectively final local so the lambda can capture this
            // iteration's value.
            int idx = i;
            int col = i % columns;
            int row = i / columns;
            int tx = l.contentX() + col * (tabW + gap);
            int ty = l.tabY() + row * (l.tabH() + gap);
            // nav = true marks tab buttons, which render draws before the content. active
            // highlights the selected tab.
            buttons.add(new ActionButton(tx, ty, tabW, l.tabH(), tr(tabs[i]), () -> select(idx), true, i == tab));
        }

        if (tab == 0) {
            // Overview actions: widths 210 + 176 + 140 + 140 plus three 12-unit gaps run from x 46
            // to x 748, so they fit on one row.
            addFlowActionButtons(l, new ButtonSpec[]{new ButtonSpec("cachecleaner.gui.action.smart", "SMART_CLEAN", 210), new ButtonSpec("cachecleaner.gui.action.preview", "PREVIEW_SMART", 176), new ButtonSpec("cachecleaner.gui.action.scan", "SCAN", 140), new ButtonSpec("cachecleaner.gui.action.refresh", "REFRESH", 140)});
        } else if (tab == 3) {
            int rowY = l.settingsRowY();
            // The switch column sits 96 units inside the content's right edge: 46 + 1068 - 96 =
            // 1018.
            int switchX = l.contentX() + l.contentW() - 96;
            // Each toggle sits 8 units into one of the 46-high rows that renderSettings draws at
            // settingsRowY + 0, 54 and 108. Its label shows on or off from the payload; before any
            // payload all three show off.
            buttons.add(new ActionButton(switchX, rowY + 8, 76, 28, tr(state != null && state.autoClean() ? "cachecleaner.gui.toggle.on" : "cachecleaner.gui.toggle.off"), () -> action("TOGGLE_AUTO"), false, false));
            buttons.add(new ActionButton(switchX, rowY + 62, 76, 28, tr(state != null && state.adaptive() ? "cachecleaner.gui.toggle.on" : "cachecleaner.gui.toggle.off"), () -> action("TOGGLE_ADAPTIVE"), false, false));
            buttons.add(new ActionButton(switchX, rowY + 116, 76, 28, tr(state != null && state.backup() ? "cachecleaner.gui.toggle.on" : "cachecleaner.gui.toggle.off"), () -> action("TOGGLE_BACKUP"), false, false));
            buttons.add(new ActionButton(l.contentX(), l.actionY(), 150, action_h, tr("cachecleaner.gui.action.schedule_down"), () -> action("SCHEDULE_DOWN"), false, false));
            buttons.add(new ActionButton(l.contentX() + 162, l.actionY(), 150, action_h, tr("cachecleaner.gui.action.schedule_up"), () -> action("SCHEDULE_UP"), false, false));
            buttons.add(new ActionButton(l.contentX() + 324, l.actionY(), 150, action_h, tr("cachecleaner.gui.action.refresh"), () -> action("REFRESH"), false, false));
            // Sits inside the card renderSettings draws at settingsRowY + 226 (this button's top
            // is 420, the card's 412). It changes the local profile and then rescans, so
            // reclaimable figures follow the new profile.
            buttons.add(new ActionButton(switchX - 250, rowY + 234, 220, 30, tr("cachecleaner.gui.storage.profile"), () -> {
                SystemCacheManager.cycleProfile();
                localScan();
            }, false, false));
        } else if (tab == 5) {
            // Only opens the confirmation modal; mouseClicked sends RESTORE_LATEST after the user
            // confirms.
            buttons.add(new ActionButton(l.contentX(), l.actionY(), 188, action_h, tr("cachecleaner.gui.action.restore_latest"), () -> confirmRestore = true, false, false));
            buttons.add(new ActionButton(l.contentX() + 200, l.actionY(), 150, action_h, tr("cachecleaner.gui.action.refresh"), () -> action("REFRESH"), false, false));
        } else if (tab == 6) {
            addSystemButtons(l);
        } else if (tab == 7) {
            // Storage actions are 170, 190, 175, 200 and 190 wide with 12-unit gaps, so the last
            // starts at x 829 and ends at 1019, within 1114. They fit on one row, matching
            // actionRows returning 1 for this tab.
            addFlowActionButtons(l, new ButtonSpec[]{new ButtonSpec("cachecleaner.gui.storage.scan", "LOCAL_SCAN", 170), new ButtonSpec("cachecleaner.gui.storage.safe_clean", "LOCAL_SAFE", 190), new ButtonSpec("cachecleaner.gui.storage.gpu_clean", "LOCAL_GPU", 175), new ButtonSpec("cachecleaner.gui.storage.minecraft_clean", "LOCAL_MINECRAFT", 200), new ButtonSpec("cachecleaner.gui.storage.smart_maintenance", "LOCAL_SMART", 190)});
        } else if (tab == 8) {
            // actionRows returns 2 for the inspector, so actionY is 538 and the second row lands
            // at 538 + 44 + 12 = 594.
            int y = l.actionY();
            int x = l.contentX();
            buttons.add(new ActionButton(x, y, 170, action_h, tr("cachecleaner.gui.inspector.prev"), this::inspectorPrev, false, false));
            buttons.add(new ActionButton(x + 182, y, 170, action_h, tr("cachecleaner.gui.inspector.next"), this::inspectorNext, false, false));
            buttons.add(new ActionButton(x + 364, y, 190, action_h, tr("cachecleaner.gui.inspector.refresh"), this::localScan, false, false));
            int secondY = y + action_h + 12;
            int secondTotal = 220 + 12 + 200;
            // The 432-wide pair is centred: 46 + (1068 - 432) / 2 = 364. Math.max keeps it at the
            // left edge if the content were ever narrower than the pair.
            int secondX = x + Math.max(0, (l.contentW() - secondTotal) / 2);
            buttons.add(new ActionButton(secondX, secondY, 220, action_h, tr("cachecleaner.gui.storage.clean_selected"), this::cleanSelectedSource, false, false));
            buttons.add(new ActionButton(secondX + 232, secondY, 200, action_h, tr("cachecleaner.gui.inspector.open_folder"), this::openSelectedSource, false, false));
        } else if (tab == 9) {
            // Both history buttons run the same local scan.
            buttons.add(new ActionButton(l.contentX(), l.actionY(), 170, action_h, tr("cachecleaner.gui.action.refresh"), this::localScan, false, false));
            buttons.add(new ActionButton(l.contentX() + 182, l.actionY(), 220, action_h, tr("cachecleaner.gui.history.new_scan"), this::localScan, false, false));
        } else {
            // Tabs 1, 2 and 4 offer only a server refresh.
            buttons.add(new ActionButton(l.contentX(), l.actionY(), 150, action_h, tr("cachecleaner.gui.action.refresh"), () -> action("REFRESH"), false, false));
        }
    }

    /**
     * Places nine server commands in two rows, wrapping before index 6. The first row holds five
     * 150-wide buttons and one 180-wide button, ending at x 1036; the second row holds three.
     * labels, actions and widths are parallel arrays and must keep the same length.
     */
    private void addSystemButtons(Layout l) {
        int gap = 12;
        int x = l.contentX();
        int y = l.actionY();
        String[] labels = {"cachecleaner.gui.system.report","cachecleaner.gui.system.history","cachecleaner.gui.system.context","cachecleaner.gui.system.locks","cachecleaner.gui.system.providers","cachecleaner.gui.system.diagnostics","cachecleaner.gui.system.status","cachecleaner.gui.system.candidates","cachecleaner.gui.action.refresh"};
        String[] actions = {"REPORT","HISTORY","CONTEXT","LOCKS","PROVIDERS","DIAGNOSTICS","STATUS","LIST","REFRESH"};
        int[] widths = {150,150,150,150,150,180,150,150,150};
        for (int i = 0; i < labels.length; i++) {
            if (i == 6) {
                x = l.contentX();
                y += action_h + gap;
            }
            // Copied into a local so each lambda sends its own command.
            String action = actions[i];
            buttons.add(new ActionButton(x, y, widths[i], action_h, tr(labels[i]), () -> action(action), false, false));
            x += widths[i] + gap;
        }
    }

    /**
     * Places buttons left to right and starts a new row when the next width would pass the
     * content's right edge. layout() reserves space from actionRows, not from these buttons, so
     * the rows produced here must match that count.
     */
    private void addFlowActionButtons(Layout l, ButtonSpec[] specs) {
        int gap = 12;
        int x = l.contentX();
        int y = l.actionY();
        for (ButtonSpec spec : specs) {
            // Only the right edge is checked; a button wider than the whole content would still be
            // placed at the row start.
            if (x + spec.width() > l.contentX() + l.contentW()) {
                x = l.contentX();
                y += action_h + gap;
            }
            buttons.add(new ActionButton(x, y, spec.width(), action_h, tr(spec.labelKey()), () -> {
                // LOCAL_ commands run on this client through runLocalAction; all others go to the
                // server through action.
                if (spec.action().startsWith("LOCAL_")) runLocalAction(spec.action());
                else action(spec.action());
            }, false, false));
            x += spec.width() + gap;
        }
    }

    /**
     * labelKey is a translation key, action is the command string, and width is in canvas units.
     */
    private record ButtonSpec(String labelKey, String action, int width) {}

    /**
     * Switching tabs closes any confirmation modal. For the inspector, a selection outside the
     * source list is reset to 0, or to -1 when the snapshot has no sources.
     */
    private void select(int next) {
        tab = next;
        confirmRestore = false;
        confirmLocalAction = null;
        if (tab == 8) {
            List<SystemCacheManager.Source> sources = SystemCacheManager.snapshot().sources();
            if (sources.isEmpty()) selectedSourceIndex = -1;
            else if (selectedSourceIndex < 0 || selectedSourceIndex >= sources.size()) selectedSourceIndex = 0;
        }
        // Rebuilt before any scan starts so the new tab's buttons exist at once; the scan callback
        // rebuilds again once fresh data arrives.
        rebuildButtons();
        // Entering the storage tab scans only if the last automatic scan was over 5000 ms ago, so
        // quick tab switching does not start repeated scans.
        if (tab == 7 && System.currentTimeMillis() - localScanAt > 5000L) {
            localScanAt = System.currentTimeMillis();
            SystemCacheManager.scanAsync(snapshot -> rebuildButtons());
        }
    }

    /**
     * GPU and Minecraft cleanups only open the confirmation modal here; mouseClicked starts them
     * once confirmed. Unknown command strings do nothing.
     */
    private void runLocalAction(String action) {
        switch (action) {
            case "LOCAL_SCAN" -> localScan();
            case "LOCAL_SAFE" -> localSafeClean();
            case "LOCAL_GPU" -> confirmLocalAction = "GPU";
            case "LOCAL_MINECRAFT" -> confirmLocalAction = "MINECRAFT";
            // Sends SMART_CLEAN straight to the network and starts the local safe clean. Because
            // this skips action, the server request neither checks nor sets actionPending; only
            // the local clean does, through runCleanup.
            case "LOCAL_SMART" -> { CacheCleanerNetwork.sendRequest("SMART_CLEAN"); localSafeClean(); }
        }
    }

    /**
     * Goes back one page, stopping at page 0, and moves the selection to the first row of that
     * page, capped at the last source.
     */
    private void inspectorPrev() {
        inspectorPage = Math.max(0, inspectorPage - 1);
        List<SystemCacheManager.Source> sources = inspectorSources();
        if (!sources.isEmpty()) selectedSourceIndex = Math.min(sources.size() - 1, inspectorPage * 4);
        rebuildButtons();
    }

    private void inspectorNext() {
        // The page count rounds up: 9 sources give (9 + 3) / 4 = 3 pages, and an empty list still
        // counts as one page.
        int pageCount = Math.max(1, (inspectorSources().size() + 3) / 4);
        // Stops at the last page. From page 2 of 3, Next stays on page 2 and reselects its first
        // row, index 8.
        inspectorPage = Math.min(pageCount - 1, inspectorPage + 1);
        List<SystemCacheManager.Source> sources = inspectorSources();
        if (!sources.isEmpty()) selectedSourceIndex = Math.min(sources.size() - 1, inspectorPage * 4);
        rebuildButtons();
    }

    /**
     * Does nothing without a valid selection or a root path. The notice shows for 4500 ms after
     * every branch that reaches the try block.
     */
    private void openSelectedSource() {
        List<SystemCacheManager.Source> sources = inspectorSources();
        if (sources.isEmpty() || selectedSourceIndex < 0 || selectedSourceIndex >= sources.size()) return;
        SystemCacheManager.Source source = sources.get(selectedSourceIndex);
        Path root = source.root();
        if (root == null) return;
        try {
            // A root that is not a directory, including one that no longer exists, gives a warning
            // instead of starting a process.
            if (!Files.isDirectory(root)) {
                noticeText = trString("cachecleaner.gui.inspector.folder_unavailable");
                noticeColor = warn;
            } else {
                // Starts explorer.exe with the absolute, normalized path. Any exception here, such
                // as the program being absent on the system, is caught below and shown as the
                // failure notice.
                new ProcessBuilder("explorer.exe", root.toAbsolutePath().normalize().toString()).start();
                noticeText = trString("cachecleaner.gui.inspector.folder_opened");
                noticeColor = good;
            }
        } catch (Exception ex) {
            noticeText = trString("cachecleaner.gui.inspector.folder_failed");
            noticeColor = warn;
        }
        noticeUntil = System.currentTimeMillis() + 4500L;
    }

    /**
     * The selection indexes the sorted inspector list, the same list the inspector tab draws its
     * rows from.
     */
    private void cleanSelectedSource() {
        List<SystemCacheManager.Source> sources = inspectorSources();
        if (selectedSourceIndex < 0 || selectedSourceIndex >= sources.size()) return;
        SystemCacheManager.Source source = sources.get(selectedSourceIndex);
        // TEMP and LOGS sources are reported as review-only and never passed to the cleaner.
        if (source.scope() == SystemCacheManager.Scope.TEMP || source.scope() == SystemCacheManager.Scope.LOGS) {
            noticeText = trString("cachecleaner.gui.storage.review_only");
            noticeColor = warn;
            noticeUntil = System.currentTimeMillis() + 5000L;
            return;
        }
        actionPending = true;
        actionStartedAt = System.currentTimeMillis();
        // When done, the callback clears the pending state, reports bytes freed and files deleted,
        // uses warn colour if nothing was freed, and rebuilds the buttons.
        SystemCacheManager.cleanSourceAsync(source.id(), false, result -> {
            actionPending = false;
            actionStartedAt = 0L;
            noticeText = trString("cachecleaner.gui.storage.clean_selected_result", format(result.bytesFreed()), result.filesDeleted());
            noticeColor = result.bytesFreed() > 0 ? good : warn;
            noticeUntil = System.currentTimeMillis() + 6500L;
            rebuildButtons();
        });
    }

    /**
     * Sends a command string to the server and starts the timeout clock.
     */
    private void action(String action) {
        // While a request is pending, only REFRESH gets through, so a second cleanup cannot start.
        if (actionPending && !"REFRESH".equals(action)) return;
        actionPending = true;
        actionStartedAt = System.currentTimeMillis();
        // Updating lastRefresh afterwards also delays tick's next automatic poll by the full 5000
        // ms.
        CacheCleanerNetwork.sendRequest(action);
        lastRefresh = System.currentTimeMillis();
    }

    /**
     * Each client tick runs, in order: the timeout check, the storage rescan and the periodic
     * server refresh.
     */
    @Override
    public void tick() {
        super.tick();
        GamingSessionTracker.touch();
        long now = System.currentTimeMillis();
        // The actionStartedAt > 0 check skips requests that have already been reset. A request
        // sent at t = 0 times out on the first tick after t = 8000.
        if (actionPending && actionStartedAt > 0L && now - actionStartedAt > action_timeout_ms) {
            actionPending = false;
            actionStartedAt = 0L;
            noticeText = tr("cachecleaner.gui.action_timeout").getString();
            noticeUntil = now + 5000L;
            noticeColor = warn;
        }
        // Storage rescans every 10000 ms, but only while this screen is the one displayed.
        if (tab == 7 && now - localScanAt > 10000L && Minecraft.getInstance().screen == this) {
            localScanAt = now;
            SystemCacheManager.scanAsync(snapshot -> rebuildButtons());
        }
        // Polls the server every 5000 ms. Any manual action updates lastRefresh and so delays the
        // next poll.
        if (now - lastRefresh > 5000L && Minecraft.getInstance().screen == this) {
            lastRefresh = System.currentTimeMillis();
            CacheCleanerNetwork.sendRequest("REFRESH");
        }
    }

    /**
     * Returning false keeps a single-player game running while the screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Draws a full-window tint plus darker 24-pixel bands at the top and bottom, in window
     * coordinates, before render applies the canvas transform.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, bg_overlay);
        graphics.fill(0, 0, width, 24, 0x70000000);
        graphics.fill(0, height - 24, width, height, 0x70000000);
    }

    /**
     * Draws in canvas units after translating and scaling the pose, and converts the mouse the
     * same way so hover tests line up. The order matters: nav buttons go on the tab backdrop,
     * content goes under the action buttons, and modals come last so they cover everything.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        // lx and ly are the mouse position in canvas units; every hover test in this frame uses
        // them.
        UiTransform t = transform();
        double lx = t.toLocalX(mouseX);
        double ly = t.toLocalY(mouseY);
        // The popPose at the end of the method matches this push, so later screen rendering sees
        // the original pose.
        g.pose().pushPose();
        g.pose().translate(t.offsetX(), t.offsetY(), 0);
        g.pose().scale((float) t.scale(), (float) t.scale(), 1.0F);
        Layout l = layout();

        g.fill(l.panelX(), l.panelY(), l.panelX() + l.panelW(), l.panelY() + l.panelH(), panel);
        border(g, l.panelX(), l.panelY(), l.panelW(), l.panelH(), border);
        g.fill(l.panelX(), l.panelY(), l.panelX() + l.panelW(), l.panelY() + header_h, panel_alt);
        g.fill(l.panelX(), l.panelY() + header_h, l.panelX() + l.panelW(), l.panelY() + header_h + 2, -14142916);
        g.drawString(font, Component.literal("CACHE CLEANER"), l.panelX() + 20, l.panelY() + 16, accent, true);
        g.drawString(font, Component.literal("SMART MAINTENANCE CENTER"), l.panelX() + 20, l.panelY() + 32, muted, false);
        g.drawString(font, Component.literal("v" + CacheCleanerMod.VERSION), l.panelX() + l.panelW() - 72, l.panelY() + 17, muted, false);
        drawClose(g, l.panelX() + l.panelW() - 34, l.panelY() + 13, (int) lx, (int) ly);

        // The tab-strip backdrop spans both tab rows, from 82 - 6 = 76 down to 82 + 68 + 8 + 6 =
        // 158.
        g.fill(l.contentX(), l.tabY() - 6, l.contentX() + l.contentW(), l.tabY() + l.tabH() * 2 + 8 + 6, panel_soft);
        for (ActionButton b : buttons) if (b.nav()) b.render(g, lx, ly);

        // Before the first payload, only the loading message is drawn, because renderContent and
        // its helpers read state without null checks.
        if (state == null) {
            drawCenteredPanelText(g, l, trString("cachecleaner.gui.loading.title"), trString("cachecleaner.gui.loading.subtitle"), muted);
        } else {
            renderContent(g, l);
        }
        // Non-nav buttons are drawn after the content so they stay visible over panel fills.
        for (ActionButton b : buttons) if (!b.nav()) b.render(g, lx, ly);
        drawFooter(g, l);
        // Both modals are checked on their own here; in mouseClicked the restore modal is checked
        // first.
        if (confirmRestore) drawRestoreModal(g, (int) lx, (int) ly);
        if (confirmLocalAction != null) drawLocalCleanupModal(g, l, (int) lx, (int) ly);
        g.pose().popPose();
    }

    /**
     * Maps tab indices 1 to 9 to their panels; tab 0 and any other value draw the overview.
     */
    private void renderContent(GuiGraphics g, Layout l) {
        switch (tab) {
            case 1 -> renderMods(g, l);
            case 2 -> renderDimensions(g, l);
            case 3 -> renderSettings(g, l);
            case 4 -> renderSafety(g, l);
            case 5 -> renderBackups(g, l);
            case 6 -> renderSystem(g, l);
            case 7 -> renderStorage(g, l);
            case 8 -> renderInspector(g, l);
            case 9 -> renderHistory(g, l);
            default -> renderOverview(g, l);
        }
    }

    /**
     * Two rows of half-width cards, (1068 - 16) / 2 = 526 each, then a full-width cleanup card 168
     * units below the first row.
     */
    private void renderOverview(GuiGraphics g, Layout l) {
        sectionTitle(g, l.contentX(), l.contentTop(), trString("cachecleaner.gui.section.system"), trString("cachecleaner.gui.section.system.subtitle"));
        int left = l.contentX();
        int top = l.contentTop() + 26;
        int cardW = (l.contentW() - 16) / 2;
        card(g, left, top, cardW, 72, "SPARK", sparkSummary(), colorForSpark());
        card(g, left + cardW + 16, top, cardW, 72, trString("cachecleaner.gui.section.performance"), performanceSummary(), info);
        card(g, left, top + 84, cardW, 72, trString("cachecleaner.gui.section.context"), contextSummary(), info);
        card(g, left + cardW + 16, top + 84, cardW, 72, trString("cachecleaner.gui.section.disk"), diskSummary(), good);
        int cleanupTop = top + 168;
        card(g, left, cleanupTop, l.contentW(), 72, "SMART CLEANUP", cleanupSummary(), accent);
        SystemCacheManager.Snapshot local = SystemCacheManager.snapshot();
        // The local cache lines appear only when the snapshot reports support, and the
        // recommendation only when it is not blank.
        if (local.supported()) {
            drawWrapped(g, "LOCAL CACHE • " + format(local.totalBytes()) + " detected • " + format(local.reclaimableBytes()) + " reclaimable • health " + local.healthScore() + "/100", left, cleanupTop + 78, l.contentW(), 16, muted);
            if (!local.recommendation().isBlank()) drawWrapped(g, local.recommendation(), left, cleanupTop + 98, l.contentW(), 16, text);
        }
    }

    /**
     * Lists at most six mods in 34-high rows spaced 39 apart with alternating shades. The score
     * colour comes from scoreColor.
     */
    private void renderMods(GuiGraphics g, Layout l) {
        sectionTitle(g, l.contentX(), l.contentTop(), trString("cachecleaner.gui.section.mods"), trString("cachecleaner.gui.section.mods.subtitle"));
        int y = l.contentTop() + 42;
        tableHeader(g, l.contentX(), y, l.contentW(), trString("cachecleaner.gui.table.mod"), trString("cachecleaner.gui.table.reclaimable"), trString("cachecleaner.gui.table.score"));
        y += 30;
        int i = 0;
        // limit(6) caps the rows so they end above the action row.
        for (CacheCleanerNetwork.ModRow m : state.mods().stream().limit(6).toList()) {
            rowCard(g, l.contentX(), y, l.contentW(), 34, i % 2 == 0);
            g.drawString(font, Component.literal(m.id()), l.contentX() + 12, y + 11, text, false);
            g.drawString(font, Component.literal(format(m.reclaimableBytes())), l.contentX() + l.contentW() - 240, y + 11, good, false);
            g.drawString(font, Component.literal(Integer.toString(m.score())), l.contentX() + l.contentW() - 58, y + 11, scoreColor(m.score()), true);
            y += 39;
            i++;
        }
        // The empty box appears only when the list has no entries; it is drawn in the content
        // area, not in the row area.
        if (state.mods().isEmpty()) emptyState(g, l, trString("cachecleaner.gui.empty.mods"));
    }

    /**
     * Uses the same row layout as the mod table, with smart bytes and player counts as the
     * columns.
     */
    private void renderDimensions(GuiGraphics g, Layout l) {
        sectionTitle(g, l.contentX(), l.contentTop(), trString("cachecleaner.gui.section.dimensions"), trString("cachecleaner.gui.section.dimensions.subtitle"));
        int y = l.contentTop() + 42;
        tableHeader(g, l.contentX(), y, l.contentW(), trString("cachecleaner.gui.table.dimension"), trString("cachecleaner.gui.table.smart"), trString("cachecleaner.gui.table.players"));
        y += 30;
        int i = 0;
        for (CacheCleanerNetwork.DimensionRow d : state.dimensions().stream().limit(6).toList()) {
            rowCard(g, l.contentX(), y, l.contentW(), 34, i % 2 == 0);
            g.drawString(font, Component.literal(d.id()), l.contentX() + 12, y + 11, text, false);
            g.drawString(font, Component.literal(format(d.smartBytes())), l.contentX() + l.contentW() - 240, y + 11, good, false);
            int pc = d.players();
            // Player counts above zero use the info colour; zero uses muted.
            g.drawString(font, Component.literal(Integer.toString(pc)), l.contentX() + l.contentW() - 58, y + 11, pc > 0 ? info : muted, true);
            y += 39;
            i++;
        }
        if (state.dimensions().isEmpty()) emptyState(g, l, trString("cachecleaner.gui.empty.dimensions"));
    }

    /**
     * Rows sit 54 units apart from settingsRowY (186) so they line up with the toggle buttons
     * built in rebuildButtons. Those buttons show the on/off values; this method draws only the
     * labels.
     */
    private void renderSettings(GuiGraphics g, Layout l) {
        sectionTitle(g, l.contentX(), l.contentTop(), trString("cachecleaner.gui.section.settings"), trString("cachecleaner.gui.section.settings.subtitle"));
        int x = l.contentX();
        int y = l.settingsRowY();
        settingRow(g, x, y, l.contentW(), trString("cachecleaner.gui.setting.auto"));
        settingRow(g, x, y + 54, l.contentW(), trString("cachecleaner.gui.setting.adaptive"));
        settingRow(g, x, y + 108, l.contentW(), trString("cachecleaner.gui.setting.backup"));
        // The interval value is the payload's minute count with a fixed suffix.
        valueRow(g, x, y + 162, l.contentW(), trString("cachecleaner.gui.setting.interval"), state.scheduleMinutes() + " мин");
        g.drawString(font, Component.literal(trString("cachecleaner.gui.setting.interval_hint")), x + 12, y + 212, muted, false);
        rowCard(g, x, y + 226, l.contentW(), 44, true);
        // The active local profile's enum name is passed into the translated label.
        g.drawString(font, Component.literal(trString("cachecleaner.gui.storage.profile_value", SystemCacheManager.profile().name())), x + 12, y + 243, accent, false);
    }

    /**
     * The three protection rows and the last row always show fixed texts.
     */
    private void renderSafety(GuiGraphics g, Layout l) {
        sectionTitle(g, l.contentX(), l.contentTop(), trString("cachecleaner.gui.section.safety"), trString("cachecleaner.gui.section.safety.subtitle"));
        int x = l.contentX();
        int y = l.contentTop() + 42;
        safetyRow(g, x, y, l.contentW(), trString("cachecleaner.gui.safety.world"), trString("cachecleaner.gui.safety.protected"), good);
        safetyRow(g, x, y + 44, l.contentW(), trString("cachecleaner.gui.safety.player"), trString("cachecleaner.gui.safety.protected"), good);
        safetyRow(g, x, y + 88, l.contentW(), trString("cachecleaner.gui.safety.region"), trString("cachecleaner.gui.safety.protected"), good);
        // Only the lock row depends on the payload: locked shows blocked in bad colour, otherwise
        // none in good colour.
        safetyRow(g, x, y + 132, l.contentW(), trString("cachecleaner.gui.safety.lock"), state.locked() ? trString("cachecleaner.gui.safety.blocked") : trString("cachecleaner.gui.safety.none"), state.locked() ? bad : good);
        safetyRow(g, x, y + 176, l.contentW(), trString("cachecleaner.gui.safety.smart"), trString("cachecleaner.gui.safety.active"), info);
    }

    /**
     * Four cards in two columns, then up to four self-diagnostic results under a hint line.
     */
    private void renderSystem(GuiGraphics g, Layout l) {
        sectionTitle(g, l.contentX(), l.contentTop(), trString("cachecleaner.gui.section.system"), trString("cachecleaner.gui.section.system.full.subtitle"));
        int x = l.contentX();
        int y = l.contentTop() + 48;
        int leftW = (l.contentW() - 12) / 2;
        card(g, x, y, leftW, 92, trString("cachecleaner.gui.card.context"), contextSummary(), info);
        card(g, x + leftW + 12, y, leftW, 92, "SPARK", sparkSummary(), colorForSpark());
        card(g, x, y + 104, leftW, 92, trString("cachecleaner.gui.card.diagnostics"), performanceSummary(), info);
        card(g, x + leftW + 12, y + 104, leftW, 92, trString("cachecleaner.gui.card.locks"), state.locked() ? state.lockReason() : trString("cachecleaner.gui.locks.none"), state.locked() ? bad : good);
        drawWrapped(g, trString("cachecleaner.gui.system.hint"), x, y + 206, l.contentW(), 16, muted);
        int dy = y + 238;
        int di = 0;
        // SelfDiagnostics.run is given a fresh snapshot on every frame this tab is drawn; the loop
        // stops after four results.
        for (SelfDiagnostics.Result r : SelfDiagnostics.run(SystemCacheManager.snapshot())) {
            if (di >= 4) break;
            g.drawString(font, Component.literal((r.ok() ? "✓ " : "! ") + r.name()), x, dy + di * 18, r.ok() ? good : warn, true);
            String detail = r.detail();
            // A detail wider than the content minus the 180-unit name column is cut to its first
            // 90 characters plus an ellipsis. The cut counts characters, not width.
            if (font.width(detail) > l.contentW() - 180) detail = detail.substring(0, Math.min(detail.length(), 90)) + "…";
            g.drawString(font, Component.literal(detail), x + 180, dy + di * 18, muted, false);
            di++;
        }
    }

    /**
     * The summary cards are drawn even when local scanning is unsupported; after them, an
     * unsupported message replaces the rest. The vertical steps 42, 108, 32, 26 and 28, then 39
     * per row, must stay in step with the row hit test in mouseClicked.
     */
    private void renderStorage(GuiGraphics g, Layout l) {
        SystemCacheManager.Snapshot s = SystemCacheManager.snapshot();
        sectionTitle(g, l.contentX(), l.contentTop(), trString("cachecleaner.gui.section.storage"), trString("cachecleaner.gui.section.storage.subtitle"));
        int x = l.contentX();
        int y = l.contentTop() + 42;
        int cardW = (l.contentW() - 24) / 3;
        card(g, x, y, cardW, 92, trString("cachecleaner.gui.storage.health"), s.healthScore() + " / 100", scoreColor(s.healthScore()));
        card(g, x + cardW + 12, y, cardW, 92, trString("cachecleaner.gui.storage.reclaimable"), format(s.reclaimableBytes()), good);
        // A plus sign is added only for zero or positive growth. The card uses warn colour only
        // when growth is above zero.
        String growth = (s.growth7dBytes() >= 0 ? "+" : "") + format(s.growth7dBytes());
        card(g, x + (cardW + 12) * 2, y, cardW, 92, trString("cachecleaner.gui.storage.growth"), growth + " / 7d", s.growth7dBytes() > 0 ? warn : good);
        y += 108;
        // Returning here also skips the source table, so no storage rows exist to click.
        if (!s.supported()) {
            drawCenteredPanelText(g, l, trString("cachecleaner.gui.storage.unsupported"), trString("cachecleaner.gui.storage.unsupported_subtitle"), warn);
            return;
        }
        drawWrapped(g, s.recommendation(), x, y, l.contentW(), 18, text);
        y += 32;
        drawWrapped(g, trString("cachecleaner.gui.storage.profile_value", SystemCacheManager.profile().name()), x, y, l.contentW(), 16, muted);
        y += 26;
        tableHeader(g, x, y, l.contentW(), trString("cachecleaner.gui.storage.source"), trString("cachecleaner.gui.storage.size"), trString("cachecleaner.gui.storage.reclaim"));
        y += 28;
        int i = 0;
        for (SystemCacheManager.Source source : s.sources()) {
            if (i >= 4) break;
            // Rows follow the snapshot's own order, so only a selectedSourceIndex from 0 to 3 gets
            // the accent bar.
            boolean selected = i == selectedSourceIndex;
            rowCard(g, x, y, l.contentW(), 34, i % 2 == 0);
            if (selected) g.fill(x, y, x + 3, y + 34, accent);
            g.drawString(font, Component.literal(source.name()), x + 12, y + 11, text, false);
            g.drawString(font, Component.literal(format(source.bytes())), x + l.contentW() - 240, y + 11, muted, false);
            int c = source.reclaimableBytes() > 0 ? good : (source.scope() == SystemCacheManager.Scope.TEMP || source.scope() == SystemCacheManager.Scope.LOGS ? warn : info);
            g.drawString(font, Component.literal(format(source.reclaimableBytes())), x + l.contentW() - 72, y + 11, c, true);
            y += 39;
            i++;
        }
        // The overflow line sits 4 units below the last row but no lower than 34 units above the
        // action row.
        if (s.sources().size() > 4) g.drawString(font, Component.literal(trString("cachecleaner.gui.storage.more_sources", s.sources().size() - 4)), x, Math.min(y + 4, l.actionY() - 34), muted, false);
        if (s.sources().isEmpty()) emptyState(g, l, trString("cachecleaner.gui.storage.none"));
        g.drawString(font, Component.literal(trString("cachecleaner.gui.storage.safety_hint")), x, l.actionY() - 18, muted, false);
    }


    /**
     * Sorts a copy of the snapshot's sources and leaves the snapshot's list untouched.
     */
    private List<SystemCacheManager.Source> inspectorSources() {
        List<SystemCacheManager.Source> sources = new ArrayList<>(SystemCacheManager.snapshot().sources());
        // Size, file count and reclaimable bytes sort descending; OLDEST sorts ascending by
        // timestamp, so the earliest modification comes first.
        Comparator<SystemCacheManager.Source> comparator = switch (inspectorSort) {
            case SIZE -> Comparator.comparingLong(SystemCacheManager.Source::bytes).reversed();
            case FILES -> Comparator.comparingLong(SystemCacheManager.Source::files).reversed();
            case OLDEST -> Comparator.comparingLong(SystemCacheManager.Source::oldestModified);
            default -> Comparator.comparingLong(SystemCacheManager.Source::reclaimableBytes).reversed();
        };
        // Ties fall back to case-insensitive name order, so equal keys keep a fixed order between
        // frames.
        sources.sort(comparator.thenComparing(SystemCacheManager.Source::name, String.CASE_INSENSITIVE_ORDER));
        return sources;
    }

    /**
     * Resets to the first page and first row, because the old indices point into the previous
     * order.
     */
    private void setInspectorSort(InspectorSort sort) {
        inspectorSort = sort;
        inspectorPage = 0;
        selectedSourceIndex = 0;
        rebuildButtons();
    }

    /**
     * Also corrects paging state while drawing. The page is clamped into range, and a selection
     * outside the visible page jumps to its first row: with 6 sources on page 1, indices 4 and 5
     * are shown and a selection of 0 becomes 4.
     */
    private void renderInspector(GuiGraphics g, Layout l) {
        sectionTitle(g, l.contentX(), l.contentTop(), trString("cachecleaner.gui.section.inspector"), trString("cachecleaner.gui.section.inspector.subtitle"));
        List<SystemCacheManager.Source> sources = inspectorSources();
        if (sources.isEmpty()) {
            emptyState(g, l, trString("cachecleaner.gui.storage.none"));
            return;
        }

        int pageSize = 4;
        // Same round-up as inspectorNext: 6 sources give (6 + 3) / 4 = 2 pages.
        int pageCount = Math.max(1, (sources.size() + pageSize - 1) / pageSize);
        inspectorPage = Math.clamp(inspectorPage, 0, pageCount - 1);
        int pageStart = inspectorPage * pageSize;
        int pageEnd = Math.min(pageStart + pageSize, sources.size());
        // pageEnd is exclusive, so a selection equal to pageEnd counts as outside the page.
        if (selectedSourceIndex < pageStart || selectedSourceIndex >= pageEnd) selectedSourceIndex = pageStart;
        // Clamped again so the detail card never reads out of range, even when the selection is
        // still -1.
        SystemCacheManager.Source source = sources.get(Math.clamp(selectedSourceIndex, 0, sources.size() - 1));

        int x = l.contentX();
        int y = l.contentTop() + 34;
        int w = l.contentW();
        int gap = 8;
        int sortH = 28;
        // Four sort buttons with three 8-unit gaps are (1068 - 24) / 4 = 261 wide. mouseClicked
        // repeats the same positions.
        int sortW = (w - gap * 3) / 4;
        InspectorSort[] sorts = {InspectorSort.RECLAIMABLE, InspectorSort.SIZE, InspectorSort.FILES, InspectorSort.OLDEST};
        String[] sortLabels = {
            trString("cachecleaner.gui.inspector.sort_reclaimable"),
            trString("cachecleaner.gui.inspector.sort_size"),
            trString("cachecleaner.gui.inspector.sort_files"),
            trString("cachecleaner.gui.inspector.sort_oldest")
        };
        for (int i = 0; i < sorts.length; i++) {
            int bx = x + i * (sortW + gap);
            boolean active = inspectorSort == sorts[i];
            // Drawn directly rather than as ActionButtons, with hover always false; mouseClicked
            // handles their clicks.
            customButton(g, bx, y, sortW, sortH, Component.literal(sortLabels[i]), false, accent, active);
        }
        y += sortH + 8;

        card(g, x, y, w, 46, source.name(), source.note(), source.scope() == SystemCacheManager.Scope.GPU ? accent : info);
        y += 52;
        // Four metric cards with three 8-unit gaps: (1068 - 24) / 4 = 261 each.
        int metricW = (w - 24) / 4;
        card(g, x, y, metricW, 44, trString("cachecleaner.gui.inspector.size"), format(source.bytes()), text);
        card(g, x + metricW + gap, y, metricW, 44, trString("cachecleaner.gui.inspector.reclaim"), format(source.reclaimableBytes()), source.reclaimableBytes() > 0 ? good : muted);
        card(g, x + (metricW + gap) * 2, y, metricW, 44, trString("cachecleaner.gui.inspector.files"), Long.toString(source.files()), info);
        // Age in whole days, rounded down: a source last modified 36 hours ago shows 1 day.
        // Non-positive timestamps show a dash, and future timestamps clamp to 0.
        String age = source.oldestModified() <= 0L ? "—" : Math.max(0L, (System.currentTimeMillis() - source.oldestModified()) / 86_400_000L) + " days";
        card(g, x + (metricW + gap) * 3, y, metricW, 44, trString("cachecleaner.gui.inspector.oldest"), age, warn);
        y += 52;
        String rawPath = source.root() == null ? "—" : source.root().toString();
        // The path is clipped to the content width minus 130 units, leaving room for the
        // translated label around it.
        String path = trString("cachecleaner.gui.inspector.path", clipText(rawPath, w - 130));
        g.drawString(font, Component.literal(path), x, y, muted, false);
        // Marked as safe to clean only when something is reclaimable.
        String safety = source.reclaimableBytes() > 0 ? trString("cachecleaner.gui.inspector.safe_yes") : trString("cachecleaner.gui.inspector.safe_no");
        g.drawString(font, Component.literal(safety), x, y + 16, source.reclaimableBytes() > 0 ? good : muted, false);
        y += 34;

        g.drawString(font, Component.literal(trString("cachecleaner.gui.inspector.sources_hint")), x, y, muted, false);
        y += 16;
        // The first row is drawn at canvas y 386 and each 26-high row advances 30; the row hit
        // test in mouseClicked depends on these numbers.
        for (int i = pageStart; i < pageEnd; i++) {
            SystemCacheManager.Source row = sources.get(i);
            boolean selected = i == selectedSourceIndex;
            int rowH = 26;
            rowCard(g, x, y, w, rowH, i % 2 == 0);
            if (selected) {
                g.fill(x, y, x + 3, y + rowH, accent);
                g.drawString(font, Component.literal("▶"), x + 10, y + 7, accent, true);
            }
            int tx = x + (selected ? 24 : 12);
            g.drawString(font, Component.literal(row.name()), tx, y + 7, text, false);
            String bytes = format(row.bytes());
            String reclaim = format(row.reclaimableBytes());
            g.drawString(font, Component.literal(bytes), x + w - 230, y + 7, muted, false);
            g.drawString(font, Component.literal(reclaim), x + w - 115, y + 7, row.reclaimableBytes() > 0 ? good : muted, false);
            y += 30;
        }
        String pageText = trString("cachecleaner.gui.inspector.page", inspectorPage + 1, pageCount);
        // The page indicator is right-aligned to the content edge by subtracting its own width.
        g.drawString(font, Component.literal(pageText), x + w - font.width(pageText), l.actionY() - 26, muted, false);
        g.drawString(font, Component.literal(trString("cachecleaner.gui.inspector.action_hint")), x, l.actionY() - 26, info, false);
    }

    /**
     * Combines snapshot history, the session tracker, hardware strings and PerformanceHistory
     * averages into three rows of cards.
     */
    private void renderHistory(GuiGraphics g, Layout l) {
        sectionTitle(g, l.contentX(), l.contentTop(), trString("cachecleaner.gui.section.history"), trString("cachecleaner.gui.section.history.subtitle"));
        SystemCacheManager.Snapshot s = SystemCacheManager.snapshot();
        int x = l.contentX();
        int y = l.contentTop() + 44;
        int w = (l.contentW() - 24) / 3;
        card(g, x, y, w, 92, trString("cachecleaner.gui.history.growth"), format(s.growth7dBytes()), s.growth7dBytes() > 0 ? warn : good);
        card(g, x + w + 12, y, w, 92, trString("cachecleaner.gui.history.samples"), Integer.toString(s.historySamples()), info);
        card(g, x + (w + 12) * 2, y, w, 92, trString("cachecleaner.gui.history.session"), formatDuration(GamingSessionTracker.sessionSeconds()), accent);
        y += 110;
        card(g, x, y, l.contentW(), 100, trString("cachecleaner.gui.history.hardware"), HardwareInfo.vendor() + " • " + HardwareInfo.renderer(), info);
        y += 112;
        // Negative averages mean there are no samples and are shown as a dash; Locale.ROOT keeps a
        // dot as the decimal separator.
        double avgMspt = PerformanceHistory.avgMspt();
        double avgTps = PerformanceHistory.avgTps();
        double cpu = PerformanceHistory.avgCpu();
        int half = (l.contentW() - 12) / 2;
        card(g, x, y, half, 88, trString("cachecleaner.gui.history.performance"), "MSPT " + (avgMspt < 0 ? "—" : String.format(Locale.ROOT, "%.1f", avgMspt)) + " • TPS " + (avgTps < 0 ? "—" : String.format(Locale.ROOT, "%.1f", avgTps)), info);
        card(g, x + half + 12, y, half, 88, trString("cachecleaner.gui.history.cpu"), cpu < 0 ? "—" : String.format(Locale.ROOT, "%.1f%%", cpu), good);
        // A NaN correlation shows a dash and, since NaN > 0.5 is false, uses the info colour; only
        // values above 0.5 use warn.
        double corr = PerformanceHistory.cacheGrowthCorrelation(SystemCacheManager.historySamples());
        String corrText = Double.isNaN(corr) ? "—" : String.format(Locale.ROOT, "r = %.2f", corr);
        card(g, x, y + 92, l.contentW(), 60, trString("cachecleaner.gui.history.correlation"), corrText + " • " + trString("cachecleaner.gui.history.correlation_hint"), corr > 0.5 ? warn : info);
    }

    /**
     * A negative diskDelta is shown as a question mark instead of a size.
     */
    private String cleanupResultText(SystemCacheManager.CleanupResult result) {
        return trString("cachecleaner.gui.storage.clean_result_verified", format(result.bytesFreed()), result.filesDeleted(), format(result.detectedBefore()), format(result.detectedAfter()), result.diskDelta() >= 0 ? format(result.diskDelta()) : "?");
    }

    /**
     * Takes a starter that receives the completion callback, so the three local cleanups share the
     * busy check, the pending handling and the result notice. If SystemCacheManager is already
     * running a job, only a busy notice is shown and nothing starts.
     */
    private void runCleanup(Consumer<Consumer<SystemCacheManager.CleanupResult>> starter) {
        if (SystemCacheManager.isRunning()) {
            noticeText = trString("cachecleaner.gui.storage.busy");
            noticeColor = warn;
            noticeUntil = System.currentTimeMillis() + 4500L;
            return;
        }
        actionPending = true;
        actionStartedAt = System.currentTimeMillis();
        // The pending flag is set before the starter runs, so a callback that fires at once still
        // leaves a cleared state.
        starter.accept(this::handleCleanupResult);
        lastRefresh = System.currentTimeMillis();
    }

    /**
     * Clears the pending state, shows the verified result for 6500 ms, and uses warn colour when
     * nothing was freed.
     */
    private void handleCleanupResult(SystemCacheManager.CleanupResult result) {
        actionPending = false;
        actionStartedAt = 0L;
        noticeText = cleanupResultText(result);
        noticeColor = result.bytesFreed() > 0 ? good : warn;
        noticeUntil = System.currentTimeMillis() + 6500L;
        rebuildButtons();
    }

    /**
     * Uses the same busy check as runCleanup. Because a scan frees nothing, a result with nothing
     * reclaimable is shown in info colour, not warn.
     */
    private void localScan() {
        if (SystemCacheManager.isRunning()) {
            noticeText = trString("cachecleaner.gui.storage.busy");
            noticeColor = warn;
            noticeUntil = System.currentTimeMillis() + 4500L;
            return;
        }
        actionPending = true;
        actionStartedAt = System.currentTimeMillis();
        SystemCacheManager.scanAsync(result -> {
            actionPending = false;
            actionStartedAt = 0L;
            noticeText = trString("cachecleaner.gui.storage.scan_result", format(result.reclaimableBytes()), format(result.totalBytes()));
            // Good colour signals that the scan found reclaimable bytes.
            noticeColor = result.reclaimableBytes() > 0 ? good : info;
            noticeUntil = System.currentTimeMillis() + 6500L;
            rebuildButtons();
        });
        lastRefresh = System.currentTimeMillis();
    }

    /**
     * Each cleanup passes its SystemCacheManager method as the starter; the method receives
     * handleCleanupResult as its callback.
     */
    private void localSafeClean() { runCleanup(SystemCacheManager::cleanSafeAsync); }
    private void localGpuClean() { runCleanup(SystemCacheManager::cleanGpuAsync); }
    private void localMinecraftClean() { runCleanup(SystemCacheManager::cleanMinecraftAsync); }

    /**
     * Centred on the canvas: the width is min(620, 1120 - 120) = 620, so the box sits at x 270, y
     * 240. mouseClicked computes the same button rectangles.
     */
    private void drawLocalCleanupModal(GuiGraphics g, Layout l, int mouseX, int mouseY) {
        int w = Math.min(620, l.panelW() - 120);
        int h = 220;
        int x = (design_w - w) / 2;
        int y = (design_h - h) / 2;
        g.fill(x, y, x + w, y + h, -182837208);
        border(g, x, y, w, h, accent);
        // Any value other than GPU gets the Minecraft title and body.
        String titleKey = "GPU".equals(confirmLocalAction) ? "cachecleaner.gui.storage.confirm_gpu" : "cachecleaner.gui.storage.confirm_minecraft";
        String bodyKey = "GPU".equals(confirmLocalAction) ? "cachecleaner.gui.storage.confirm_gpu_body" : "cachecleaner.gui.storage.confirm_minecraft_body";
        g.drawString(font, Component.literal(trString(titleKey)), x + 20, y + 22, accent, true);
        drawWrapped(g, trString(bodyKey), x + 20, y + 56, w - 40, 18, text);
        boolean okHover = isInside(mouseX, mouseY, x + 20, y + 158, 180, 36);
        boolean cancelHover = isInside(mouseX, mouseY, x + 214, y + 158, 120, 36);
        customButton(g, x + 20, y + 158, 180, 36, tr("cachecleaner.gui.action.confirm"), okHover, good, false);
        customButton(g, x + 214, y + 158, 120, 36, tr("cachecleaner.gui.action.cancel"), cancelHover, muted, false);
    }

    /**
     * Lists up to six backups, numbered from 1, in 36-high rows spaced 41 apart.
     */
    private void renderBackups(GuiGraphics g, Layout l) {
        sectionTitle(g, l.contentX(), l.contentTop(), trString("cachecleaner.gui.section.backups"), trString("cachecleaner.gui.section.backups.subtitle"));
        int y = l.contentTop() + 42;
        if (state.backups().isEmpty()) {
            emptyState(g, l, trString("cachecleaner.gui.empty.backups"));
            return;
        }
        int i = 0;
        for (String backup : state.backups().stream().limit(6).toList()) {
            rowCard(g, l.contentX(), y, l.contentW(), 36, i % 2 == 0);
            g.drawString(font, Component.literal("#" + (i + 1)), l.contentX() + 12, y + 12, accent, true);
            g.drawString(font, Component.literal(backup), l.contentX() + 52, y + 12, text, false);
            y += 41;
            i++;
        }
        // The hint is hidden while the restore modal is open.
        if (confirmRestore) return;
        g.drawString(font, Component.literal(trString("cachecleaner.gui.backup.confirm_hint")), l.contentX() + 2, l.actionY() - 18, muted, false);
    }

    /**
     * Fills the footer strip, then shows either the live notice with a coloured dot or a status
     * line built from the payload. The close hint at the right edge is always drawn.
     */
    private void drawFooter(GuiGraphics g, Layout l) {
        int y = l.panelY() + l.panelH() - footer_h;
        g.fill(l.panelX(), y, l.panelX() + l.panelW(), l.panelY() + l.panelH(), -15723237);
        // A notice is live only while its expiry is in the future and its text is not blank.
        boolean noticeActive = noticeUntil > System.currentTimeMillis() && noticeText != null && !noticeText.isBlank();
        if (noticeActive) {
            int color = noticeColor;
            // Newlines are flattened because drawString draws a single line.
            String text = noticeText.replace('\n', ' ');
            int maxWidth = l.panelW() - 150;
            // Trims one character at a time until the text plus an ellipsis fits in 970 units
            // (panel width minus 150), but stops at 24 characters, so a short, very wide string
            // can still overflow.
            if (font.width(text) > maxWidth) {
                while (text.length() > 24 && font.width(text + "…") > maxWidth) text = text.substring(0, text.length() - 1);
                text = text + "…";
            }
            g.drawString(font, Component.literal("●"), l.panelX() + 14, y + 10, color, true);
            g.drawString(font, Component.literal(text), l.panelX() + 28, y + 10, CacheCleanerScreen.text, false);
        } else {
            // Status line shown while no payload has arrived, or the Spark state, activity and
            // player count once one has.
            String status = state == null ? "Подключение..." : "Spark " + state.sparkState() + "  •  " + state.activity() + "  •  Игроков: " + state.players();
            g.drawString(font, Component.literal(status), l.panelX() + 14, y + 10, muted, false);
        }
        g.drawString(font, tr("cachecleaner.gui.close_hint"), l.panelX() + l.panelW() - 94, y + 10, muted, false);
    }

    /**
     * Dims the whole canvas first, then draws the dialog at ((1160 - 520) / 2, (700 - 220) / 2) =
     * (320, 240). mouseClicked tests the same button rectangles.
     */
    private void drawRestoreModal(GuiGraphics g, int mouseX, int mouseY) {
        g.fill(0, 0, design_w, design_h, -1476395008);
        int w = 520;
        int h = 220;
        int x = (design_w - w) / 2;
        int y = (design_h - h) / 2;
        g.fill(x, y, x + w, y + h, -15459550);
        border(g, x, y, w, h, border);
        g.fill(x, y, x + w, y + 4, accent);
        g.drawString(font, Component.literal(trString("cachecleaner.gui.restore.title")), x + 20, y + 22, accent, true);
        g.drawString(font, Component.literal(trString("cachecleaner.gui.restore.subtitle")), x + 20, y + 58, text, false);
        g.drawString(font, Component.literal(trString("cachecleaner.gui.restore.warning")), x + 20, y + 80, muted, false);
        // The first backup entry in the payload is shown as the one to restore.
        if (state != null && !state.backups().isEmpty()) g.drawString(font, Component.literal(state.backups().get(0)), x + 20, y + 112, info, false);
        customButton(g, x + 20, y + 158, 180, 36, Component.literal(trString("cachecleaner.gui.restore.confirm")), isInside(mouseX, mouseY, x + 20, y + 158, 180, 36), good, false);
        customButton(g, x + 214, y + 158, 120, 36, Component.literal(trString("cachecleaner.gui.cancel")), isInside(mouseX, mouseY, x + 214, y + 158, 120, 36), muted, false);
    }

    /**
     * The 26×24 hover box starts 4 units up and left of the label position; mouseClicked defines
     * the click target on its own.
     */
    private void drawClose(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        boolean hover = isInside(mouseX, mouseY, x - 4, y - 4, 26, 24);
        int c = hover ? bad : muted;
        g.fill(x - 4, y - 4, x + 22, y + 20, hover ? 1715413030 : 858008629);
        g.drawString(font, Component.literal(trString("cachecleaner.gui.close")), x + 4, y - 1, c, true);
    }

    private void sectionTitle(GuiGraphics g, int x, int y, String title, String subtitle) {
        g.drawString(font, Component.literal(title), x, y, accent, true);
        g.drawString(font, Component.literal(subtitle), x, y + 17, muted, false);
    }

    /**
     * Draws a filled box with a border, a 3-unit accent stripe on the left, a muted title, and the
     * value word-wrapped to w - 24 in 18-unit lines.
     */
    private void card(GuiGraphics g, int x, int y, int w, int h, String title, String value, int accentColor) {
        g.fill(x, y, x + w, y + h, panel_soft);
        border(g, x, y, w, h, -14011073);
        g.fill(x, y, x + 3, y + h, accentColor);
        g.drawString(font, Component.literal(title), x + 14, y + 11, muted, true);
        drawWrapped(g, value, x + 14, y + 32, w - 24, 18, text);
    }

    /**
     * Alternates two fill shades by the alt flag and adds a 1-unit divider along the bottom edge.
     */
    private void rowCard(GuiGraphics g, int x, int y, int w, int h, boolean alt) {
        g.fill(x, y, x + w, y + h, alt ? -15393757 : -15591393);
        g.fill(x, y + h - 1, x + w, y + h, -14669261);
    }

    /**
     * Column x positions (12 from the left, 240 and 72 from the right) match those used by the row
     * renderers, so headers sit over their values.
     */
    private void tableHeader(GuiGraphics g, int x, int y, int w, String left, String middle, String right) {
        g.drawString(font, Component.literal(left), x + 12, y, muted, true);
        g.drawString(font, Component.literal(middle), x + w - 240, y, muted, true);
        g.drawString(font, Component.literal(right), x + w - 72, y, muted, true);
    }

    private void settingRow(GuiGraphics g, int x, int y, int w, String label) {
        rowCard(g, x, y, w, 46, true);
        g.drawString(font, Component.literal(label), x + 12, y + 17, text, false);
    }

    private void valueRow(GuiGraphics g, int x, int y, int w, String label, String value) {
        rowCard(g, x, y, w, 42, true);
        g.drawString(font, Component.literal(label), x + 12, y + 14, text, false);
        g.drawString(font, Component.literal(value), x + w - 92, y + 14, info, true);
    }

    private void safetyRow(GuiGraphics g, int x, int y, int w, String left, String right, int color) {
        rowCard(g, x, y, w, 34, true);
        g.drawString(font, Component.literal(left), x + 12, y + 11, text, false);
        g.drawString(font, Component.literal(right), x + w - 110, y + 11, color, true);
    }

    /**
     * A 100-high box starting 100 units below the content top, with the message centred.
     */
    private void emptyState(GuiGraphics g, Layout l, String message) {
        int x = l.contentX();
        int y = l.contentTop() + 100;
        g.fill(x, y, x + l.contentW(), y + 100, panel_soft);
        border(g, x, y, l.contentW(), 100, -14011073);
        g.drawCenteredString(font, Component.literal(message), x + l.contentW() / 2, y + 42, muted);
    }

    /**
     * Centres both lines on the content column, 140 units below the content top.
     */
    private void drawCenteredPanelText(GuiGraphics g, Layout l, String title, String subtitle, int color) {
        int cx = l.contentX() + l.contentW() / 2;
        int y = l.contentTop() + 140;
        g.drawCenteredString(font, Component.literal(title), cx, y, color);
        g.drawCenteredString(font, Component.literal(subtitle), cx, y + 24, muted);
    }

    /**
     * A null or empty path shows a dash; text that already fits is returned unchanged.
     */
    private String clipText(String text, int maxWidth) {
        if (text == null || text.isEmpty()) return "—";
        if (font.width(text) <= maxWidth) return text;
        String ellipsis = "…";
        // Leaves room for the ellipsis and keeps the width target at least 1 unit.
        int target = Math.max(1, maxWidth - font.width(ellipsis));
        return font.plainSubstrByWidth(text, target) + ellipsis;
    }

    /**
     * Greedy word wrap: words are added to the line until the next one would pass maxW, then the
     * line is drawn and y moves down by lineHeight. Empty text draws nothing, because the only
     * resulting word is empty.
     */
    private void drawWrapped(GuiGraphics g, String text, int x, int y, int maxW, int lineHeight, int color) {
        String[] words = text.split("\\s+");
        StringBuilder line = new StringBuilder();
        int yy = y;
        for (String word : words) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            // A word moves to a new line only if the current line already has content, so a single
            // word wider than maxW is drawn alone and is not cut.
            if (font.width(candidate) > maxW && !line.isEmpty()) {
                g.drawString(font, Component.literal(line.toString()), x, yy, color, false);
                yy += lineHeight;
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        // Draws the last partial line, which the loop never does itself.
        if (!line.isEmpty()) g.drawString(font, Component.literal(line.toString()), x, yy, color, false);
    }

    /**
     * Returns the key as a translatable component; trString resolves it to plain text for the
     * current language.
     */
    private Component tr(String key) { return Component.translatable(key); }
    private String trString(String key) { return tr(key).getString(); }

    /**
     * A call with only a key resolves to the one-argument overload above, because Java prefers a
     * non-varargs match.
     */
    private String trString(String key, Object... args) {
        // Anything that is not a plain translation argument is passed on as its string form.
        Object[] safeArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Component || arg instanceof Number || arg instanceof Boolean || arg instanceof String) safeArgs[i] = arg;
            else safeArgs[i] = String.valueOf(arg);
        }
        return Component.translatable(key, safeArgs).getString();
    }

    /**
     * The summary helpers read state without null checks, so they are only called from content
     * renderers, which run after a payload exists.
     */
    private String sparkSummary() { return state.sparkState() + "  •  " + state.sparkHealth(); }
    /**
     * A negative CPU value means unavailable; otherwise it is rounded to a whole percent, e.g.
     * 37.6 becomes 38%. MSPT and TPS keep one decimal.
     */
    private String performanceSummary() { String cpu = state.cpu() < 0 ? trString("cachecleaner.gui.summary.cpu_na") : trString("cachecleaner.gui.summary.cpu", String.format(Locale.ROOT, "%.0f%%", state.cpu())); return trString("cachecleaner.gui.summary.performance", String.format(Locale.ROOT, "%.1f", state.mspt()), String.format(Locale.ROOT, "%.1f", state.tps()), cpu); }
    private String contextSummary() { return trString("cachecleaner.gui.summary.context", state.activity(), state.players(), state.idleSeconds()); }
    private String diskSummary() { return trString("cachecleaner.gui.summary.disk", format(state.diskFree())); }
    private String cleanupSummary() { return "Safe " + format(state.safeBytes()) + "  •  Review " + format(state.reviewBytes()) + "  •  Smart " + format(state.smartBytes()) + "  •  Candidates " + state.candidates(); }
    /**
     * AVAILABLE without DEGRADED in the health text gives good, AVAILABLE with DEGRADED gives
     * warn, and any other state gives bad.
     */
    private int colorForSpark() { return state.sparkState().equalsIgnoreCase("AVAILABLE") && !state.sparkHealth().toUpperCase(Locale.ROOT).contains("DEGRADED") ? good : (state.sparkState().equalsIgnoreCase("AVAILABLE") ? warn : bad); }
    /**
     * 80 and above is good, 50 to 79 is warn, below 50 is bad.
     */
    private int scoreColor(int score) { return score >= 80 ? good : (score >= 50 ? warn : bad); }
    /**
     * Minutes are rounded down: 3725 seconds shows as 1h 2m.
     */
    private String formatDuration(long seconds) { long h = seconds / 3600; long m = (seconds % 3600) / 60; return h + "h " + m + "m"; }
    private String format(long bytes) { return SystemCacheManager.human(bytes); }

    /**
     * Active takes precedence over hover for the fill colour. The border and label use the accent
     * colour when hovered or active, and a 2-unit underline marks the active button.
     */
    private void customButton(GuiGraphics g, int x, int y, int w, int h, Component label, boolean hover, int accentColor, boolean active) {
        int fill = active ? -14339519 : (hover ? -14669002 : -15195862);
        g.fill(x, y, x + w, y + h, fill);
        border(g, x, y, w, h, hover || active ? accentColor : -13286834);
        if (active) g.fill(x + 1, y + h - 3, x + w - 1, y + h - 1, accentColor);
        // The label top is (h - 9) / 2, e.g. 17 for a 44-high button.
        g.drawCenteredString(font, label, x + w / 2, y + (h - 9) / 2, hover || active ? text : -4668725);
    }

    /**
     * Half-open bounds: a point exactly on the right or bottom edge is outside.
     */
    private boolean isInside(double mouseX, double mouseY, int x, int y, int w, int h) { return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h; }
    /**
     * Four 1-unit strips drawn inside the rectangle, so the border does not add to its size.
     */
    private void border(GuiGraphics g, int x, int y, int w, int h, int color) { g.fill(x, y, x + w, y + 1, color); g.fill(x, y + h - 1, x + w, y + h, color); g.fill(x, y, x + 1, y + h, color); g.fill(x + w - 1, y, x + w, y + h, color); }

    /**
     * Only the left button is handled here; other buttons go to the default handler. Checks run in
     * priority order: close box, restore modal, local cleanup modal, storage rows, inspector sort
     * buttons and rows, then the built buttons. Every left click returns true, even on empty
     * space.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        UiTransform t = transform();
        double lx = t.toLocalX(mouseX);
        double ly = t.toLocalY(mouseY);
        Layout l = layout();
        // The close target is 30×30 at (1102, 28) on the canvas and is checked before the modals,
        // so it still works while one is open.
        if (isInside(lx, ly, l.panelX() + l.panelW() - 38, l.panelY() + 8, 30, 30)) {
            onClose();
            return true;
        }
        // Recomputes the restore modal's rectangles from the same constants drawRestoreModal uses.
        if (confirmRestore) {
            int w = 520;
            int h = 220;
            int x = (design_w - w) / 2;
            int y = (design_h - h) / 2;
            if (isInside(lx, ly, x + 20, y + 158, 180, 36)) { confirmRestore = false; action("RESTORE_LATEST"); return true; }
            if (isInside(lx, ly, x + 214, y + 158, 120, 36)) { confirmRestore = false; return true; }
            // Clicks outside the modal's buttons are swallowed so nothing behind it reacts.
            return true;
        }
        if (confirmLocalAction != null) {
            int w = Math.min(620, l.panelW() - 120);
            int h = 220;
            int x = (design_w - w) / 2;
            int y = (design_h - h) / 2;
            if (isInside(lx, ly, x + 20, y + 158, 180, 36)) {
                // Cleared before the cleanup starts, so the modal closes even if runCleanup turns
                // the request away as busy.
                String action = confirmLocalAction;
                confirmLocalAction = null;
                if ("GPU".equals(action)) localGpuClean(); else localMinecraftClean();
                return true;
            }
            if (isInside(lx, ly, x + 214, y + 158, 120, 36)) { confirmLocalAction = null; return true; }
            return true;
        }
        // The null check matches render, which draws no tab content before the first payload.
        if (tab == 7 && state != null) {
            SystemCacheManager.Snapshot snap = SystemCacheManager.snapshot();
            int sx = l.contentX();
            // Same vertical offsets as the source rows drawn in renderStorage.
            int sy = l.contentTop() + 42 + 108 + 32 + 26 + 28;
            // Tests only the first four rows, the only ones renderStorage draws; the first starts
            // at 162 + 236 = 398, and rows are 34 high and 39 apart.
            for (int i = 0; i < Math.min(4, snap.sources().size()); i++) {
                if (isInside(lx, ly, sx, sy, l.contentW(), 34)) {
                    selectedSourceIndex = i;
                    rebuildButtons();
                    return true;
                }
                sy += 39;
            }
        }
        if (tab == 8 && state != null) {
            List<SystemCacheManager.Source> sources = inspectorSources();
            int x = l.contentX();
            int w = l.contentW();
            int y = l.contentTop() + 34;
            int gap = 8;
            int sortH = 28;
            int sortW = (w - gap * 3) / 4;
            InspectorSort[] sorts = {InspectorSort.RECLAIMABLE, InspectorSort.SIZE, InspectorSort.FILES, InspectorSort.OLDEST};
            for (int i = 0; i < sorts.length; i++) {
                if (isInside(lx, ly, x + i * (sortW + gap), y, sortW, sortH)) {
                    setInspectorSort(sorts[i]);
                    return true;
                }
            }
            // Skips the sort buttons, detail card, metric cards, path lines and hint: 196 + 36 +
            // 52 + 52 + 34 + 16 = 386, the top of the first row in renderInspector.
            y += sortH + 8 + 52 + 52 + 34 + 16;
            // Uses inspectorPage as last clamped by renderInspector, so the tested rows match the
            // ones on screen.
            int pageStart = Math.max(0, inspectorPage * 4);
            int pageEnd = Math.min(pageStart + 4, sources.size());
            for (int i = pageStart; i < pageEnd; i++) {
                if (isInside(lx, ly, x, y, w, 26)) {
                    selectedSourceIndex = i;
                    rebuildButtons();
                    return true;
                }
                y += 30;
            }
        }
        // Buttons are tested in list order, tabs first; the first hit runs its action and ends the
        // search.
        for (ActionButton b : buttons) {
            if (b.contains(lx, ly)) {
                b.action().run();
                return true;
            }
        }
        // Returning true on a miss keeps the default handler from seeing left clicks.
        return true;
    }


    /**
     * Only actionY changes with the tab: one action row gives 20 + 660 - 30 - 44 - 12 = 594, two
     * rows give 538. tabY 82, tab height nav_h and settingsRowY 186 never change.
     */
    private Layout layout() {
        int rows = actionRows();
        int totalActionHeight = rows * action_h + Math.max(0, rows - 1) * 12;
        int actionY = panel_y + panel_h - footer_h - totalActionHeight - 12;
        return new Layout(panel_x, panel_y, panel_w, panel_h, content_x, content_w, content_top, actionY, 82, nav_h, 186);
    }

    /**
     * Must match the rows the button builders produce for each tab: two for the system and
     * inspector tabs, one elsewhere.
     */
    private int actionRows() {
        return tab == 6 || tab == 8 ? 2 : 1;
    }

    /**
     * The scale fits the canvas into the window but never enlarges it, and the canvas is centred.
     * A 580×350 window gives scale 0.5 and no offset; a 2320×1400 window keeps scale 1 with
     * offsets of 580 and 350.
     */
    private UiTransform transform() {
        double scaleX = width / (double) design_w;
        double scaleY = height / (double) design_h;
        double scale = Math.min(1.0D, Math.min(scaleX, scaleY));
        double offsetX = (width - design_w * scale) * 0.5D;
        double offsetY = (height - design_h * scale) * 0.5D;
        return new UiTransform(scale, offsetX, offsetY);
    }

    private record UiTransform(double scale, double offsetX, double offsetY) {
        /**
         * Inverse of render's translate-then-scale: with offset 580 and scale 1, window x 600 maps
         * to canvas x 20, the panel's left edge.
         */
        double toLocalX(double x) { return (x - offsetX) / scale; }
        double toLocalY(double y) { return (y - offsetY) / scale; }
    }

    /**
     * Positions in canvas units; a new instance is built whenever layout() is called.
     */
    private record Layout(int panelX, int panelY, int panelW, int panelH, int contentX, int contentW, int contentTop, int actionY, int tabY, int tabH, int settingsRowY) {}

    /**
     * An inner class, so it can call the screen's customButton and isInside. Its fields never
     * change; rebuildButtons replaces whole instances instead of updating them.
     */
    private final class ActionButton {
        private final int x;
        private final int y;
        private final int w;
        private final int h;
        private final Component label;
        private final Runnable action;
        private final boolean nav;
        private final boolean active;

        private ActionButton(int x, int y, int w, int h, Component label, Runnable action, boolean nav, boolean active) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.label = label; this.action = action; this.nav = nav; this.active = active;
        }

        private void render(GuiGraphics g, double mouseX, double mouseY) {
            boolean hover = contains(mouseX, mouseY);
            // Nav buttons use the accent colour for hover and active; action buttons use info.
            customButton(g, x, y, w, h, label, hover, nav ? accent : info, active);
        }

        /**
         * Uses the same half-open test as render's hover check, so a highlighted button is always
         * the one that gets the click.
         */
        private boolean contains(double mouseX, double mouseY) { return isInside(mouseX, mouseY, x, y, w, h); }
        private Runnable action() { return action; }
        private boolean nav() { return nav; }
    }

}
