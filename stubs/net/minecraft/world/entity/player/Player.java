// Stand-in for Minecraft's Player: a named player at a position in a level.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class Player {
    private final GameProfile profile;
    private final Level level;
    private double x;
    private double y;
    private double z;

    public Player(Level level, GameProfile profile) {
        this.level = level;
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public UUID getUUID() {
        return profile.getId();
    }

    public Level level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * Only the three coordinates are stored; the game's entity also moves its bounding box.
     */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
