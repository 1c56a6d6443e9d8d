/*
 * Client-side entry points that send menu-key presses, direct open requests and received state
 * payloads on to the menu screen code. On each tick, the menu opens only when no screen is showing
 * and a player exists, and each such open is logged.
 */
package com.ixrivia.client;

import com.ixrivia.CacheCleanerLogger;
import com.ixrivia.CacheCleanerNetwork;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Explicit client-only entrypoint for menu key processing. */
public final class CacheCleanerClientBridge {
    private CacheCleanerClientBridge() {
    }

    public static void onClientTick(final ClientTickEvent.Post event) {
        // The loop drains every click queued this tick; clicks that arrive while a screen is
        // already open are used up without effect.
        while (CacheCleanerClient.OPEN_MENU.consumeClick()) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.screen == null && minecraft.player != null) {
                CacheCleanerClient.openScreen();
                CacheCleanerLogger.log(CacheCleanerLogger.Level.INFO, "GUI_KEY_OPEN", 0L,
                        "Cache Cleaner menu key pressed");
            }
        }
    }

    public static void open() {
        CacheCleanerClient.openScreen();
    }

    public static void applyState(CacheCleanerNetwork.StatePayload state) {
        CacheCleanerScreen.applyState(state);
    }
}
