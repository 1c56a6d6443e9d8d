/*
 * Classifies a Minecraft server's players as active, idle or absent, using static state that every
 * caller shares. start and stop clear that state when the world opens or closes. Each tick call
 * compares every player's position and dimension with the previous call and refreshes the activity
 * timestamp when anything changed. snapshot turns that timestamp and the live player list into an
 * immutable report. tick and snapshot hold the player map's lock while they work.
 */
package com.ixrivia;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class GameplayContext {
    public enum Activity { EMPTY, IDLE, ACTIVE }

    public record PlayerState(double x, double y, double z, ResourceKey<Level> dimension) {}
    public record Snapshot(Activity activity, int players, long idleSeconds, Map<String, Integer> playersByDimension, boolean worldStarted) {}

    /**
     * Holds the positions seen on the previous tick call; the whole map is replaced each time, so
     * players who left drop out.
     */
    private static final Map<UUID, PlayerState> LAST_PLAYERS = new HashMap<>();
    private static long lastActivityNanos = System.nanoTime();
    private static boolean worldStarted;
    private static int lastPlayerCount;

    private GameplayContext() {}

    public static void start() {
        synchronized (LAST_PLAYERS) {
            LAST_PLAYERS.clear();
            lastActivityNanos = System.nanoTime();
            lastPlayerCount = 0;
            worldStarted = true;
        }
    }

    public static void stop() {
        synchronized (LAST_PLAYERS) {
            LAST_PLAYERS.clear();
            lastActivityNanos = System.nanoTime();
            lastPlayerCount = 0;
            worldStarted = false;
        }
    }

    public static void tick(MinecraftServer server) {
        if (server == null) return;
        synchronized (LAST_PLAYERS) {
            int count = server.getPlayerList().getPlayerCount();
            // A join or leave counts as activity even when no one moves.
            if (count != lastPlayerCount) {
                touch();
                lastPlayerCount = count;
            }
            Map<UUID, PlayerState> current = new HashMap<>();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                PlayerState state = new PlayerState(player.getX(), player.getY(), player.getZ(), player.level().dimension());
                current.put(player.getUUID(), state);
                PlayerState previous = LAST_PLAYERS.get(player.getUUID());
                // 0.0025 is a squared distance, so a move of 0.05 blocks is needed: moving 0.04
                // gives 0.0016 and is ignored. A newly seen player or a dimension change always
                // counts.
                if (previous == null || previous.dimension() != state.dimension() || distanceSquared(previous, state) > 0.0025D) {
                    touch();
                }
            }
            LAST_PLAYERS.clear();
            LAST_PLAYERS.putAll(current);
        }
    }

    private static double distanceSquared(PlayerState a, PlayerState b) {
        double dx = a.x() - b.x();
        double dy = a.y() - b.y();
        double dz = a.z() - b.z();
        return dx * dx + dy * dy + dz * dz;
    }

    public static void touch() {
        lastActivityNanos = System.nanoTime();
    }

    public static Snapshot snapshot(MinecraftServer server) {
        // A null server gives an empty report without taking the lock, but still reports
        // worldStarted.
        if (server == null) return new Snapshot(Activity.EMPTY, 0, 0L, Map.of(), worldStarted);
        synchronized (LAST_PLAYERS) {
            int players = server.getPlayerList().getPlayerCount();
            // Division truncates, so 59.9 seconds reads as 59 and stays ACTIVE.
            long idleSeconds = Math.max(0L, (System.nanoTime() - lastActivityNanos) / 1_000_000_000L);
            // EMPTY takes priority over idle time when no players are online.
            Activity activity = players == 0 ? Activity.EMPTY : idleSeconds < 60L ? Activity.ACTIVE : Activity.IDLE;
            Map<String, Integer> dimensions = new LinkedHashMap<>();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                String id = player.level().dimension().location().toString();
                dimensions.merge(id, 1, Integer::sum);
            }
            return new Snapshot(activity, players, idleSeconds, Map.copyOf(dimensions), worldStarted);
        }
    }
}
