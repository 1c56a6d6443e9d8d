/*
 * Client-only setup for the cleaner's control screen. During key registration it registers the F8
 * key mapping and hooks CacheCleanerClientBridge's tick handler onto the game event bus.
 * openScreen shows the control screen and sends a REFRESH request through CacheCleanerNetwork.
 */
package com.ixrivia.client;

import com.ixrivia.CacheCleanerLogger;
import com.ixrivia.CacheCleanerMod;
import com.ixrivia.CacheCleanerNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

@EventBusSubscriber(modid = CacheCleanerMod.MOD_ID, value = Dist.CLIENT)
public final class CacheCleanerClient {
    public static final KeyMapping OPEN_MENU = new KeyMapping(
            "key.cachecleaner.open",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_F8,
            "key.categories.cachecleaner");

    private CacheCleanerClient() {
    }

    @SubscribeEvent
    public static void registerKeys(final RegisterKeyMappingsEvent event) {
        event.register(OPEN_MENU);
        // The tick handler is attached alongside key registration, so it is only registered once
        // this event fires.
        NeoForge.EVENT_BUS.addListener(CacheCleanerClientBridge::onClientTick);
        CacheCleanerLogger.log(CacheCleanerLogger.Level.INFO, "CLIENT_KEY_REGISTERED", 0L,
                "Cache Cleaner key mapping registered (default F8)");
    }

    public static void openScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        // The player check runs on the calling thread before any work is scheduled; without a
        // player the screen is never opened.
        if (minecraft.player == null) {
            CacheCleanerLogger.log(CacheCleanerLogger.Level.INFO, "GUI_OPEN_SKIPPED", 0L,
                    "No client player available");
            return;
        }
        // Screen changes are queued onto the client thread through execute.
        minecraft.execute(() -> {
            // An already open control screen is reused, but REFRESH is sent either way, so
            // reopening the screen refreshes its data.
            if (!(minecraft.screen instanceof CacheCleanerScreen)) {
                minecraft.setScreen(new CacheCleanerScreen(Component.translatable("cachecleaner.gui.title")));
            }
            CacheCleanerNetwork.sendRequest("REFRESH");
            CacheCleanerLogger.log(CacheCleanerLogger.Level.INFO, "GUI_OPEN", 0L,
                    "Cache Cleaner control center opened");
        });
    }
}
