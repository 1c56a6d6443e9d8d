/*
 * Mod entry point that wires everything up when the loader constructs it: it registers the common
 * config spec and adds network registration on the mod bus. It then adds command registration and
 * the server started, tick, stopping and stopped handlers to the global game bus.
 */
package com.ixrivia;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

@Mod(CacheCleanerMod.MOD_ID)
public final class CacheCleanerMod {

    public static final String MOD_ID = "cachecleaner";
    public static final String VERSION = "1.2.1";

    public CacheCleanerMod(IEventBus modEventBus, ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.COMMON, CacheConfig.SPEC);
        modEventBus.addListener(CacheCleanerNetwork::register);
        NeoForge.EVENT_BUS.addListener(ClearCacheCommand::register);
        NeoForge.EVENT_BUS.addListener(ModEvents::onServerStarted);
        NeoForge.EVENT_BUS.addListener(ModEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(ModEvents::onServerStopping);
        NeoForge.EVENT_BUS.addListener(ModEvents::onServerStopped);
    }
}
