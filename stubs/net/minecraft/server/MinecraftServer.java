// Stand-in for Minecraft's MinecraftServer: a server on one world folder, with its player list, its
// overworld, a console that prints system messages (with the commands their click buttons run), and the tasks queued to run on its thread.
package net.minecraft.server;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    private final PrintStream console;
    private final PlayerList playerList = new PlayerList(this);
    private final ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public MinecraftServer(Path worldDir, PrintStream console) {
        this.worldDir = worldDir;
        this.console = console;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks on the calling (server) thread, including those queued meanwhile. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public void sendSystemMessage(Component message) {
        console.println(message.getString());
        for (Component part : message.getSiblings()) {
            ClickEvent click = part.getStyle().clickEvent();
            if (click != null) console.println("  " + part.getString() + " runs " + click.value());
        }
    }
}
