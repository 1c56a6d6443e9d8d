// Stand-in for the host's part, which FML and Minecraft's integrated server and client do for this mod:
// constructs CacheCleanerMod on its mod bus, registers its client @EventBusSubscriber classes, posts the
// registration events, starts a server on a world folder, ticks server and client 20 times a second, and
// reads lines from standard input (see the README). Spark is installed beside the mod (LauncherSpark).
package host;

import com.ixrivia.CacheCleanerMod;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import me.lucko.spark.api.SparkProvider;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class Launcher {
    private final PrintStream out;
    private final IEventBus modBus = new EventBus();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final LauncherSpark spark = new LauncherSpark();
    private final Minecraft client;
    private final List<KeyMapping> keys;
    private MinecraftServer server;

    public Launcher(PrintStream out, File gameDirectory) throws IOException, URISyntaxException {
        this.out = out;
        SparkProvider.register(spark);
        client = new Minecraft(gameDirectory);
        registerClientSubscribers();
        new CacheCleanerMod(modBus, new ModContainer(CacheCleanerMod.MOD_ID));
        modBus.post(new RegisterPayloadHandlersEvent());
        keys = modBus.post(new RegisterKeyMappingsEvent()).mappings();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    // FML registers each @SubscribeEvent method of the mod's @EventBusSubscriber classes for this side.
    private void registerClientSubscribers() throws IOException, URISyntaxException {
        Path classes = Path.of(CacheCleanerMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String pkg = CacheCleanerMod.class.getPackageName().replace('.', '/');
        try (FileSystem jar = Files.isDirectory(classes) ? null : FileSystems.newFileSystem(classes)) {
            Path root = jar == null ? classes : jar.getPath("/");
            try (Stream<Path> files = Files.walk(root.resolve(pkg))) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    String name = root.relativize(file).toString().replace(File.separatorChar, '/').replace('/', '.').replaceAll("\\.class$", "");
                    Class<?> type = Class.forName(name, false, Launcher.class.getClassLoader());
                    EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                    if (subscriber == null || !Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) continue;
                    for (Method method : type.getMethods()) {
                        if (method.isAnnotationPresent(SubscribeEvent.class)) subscribe(method, method.getParameterTypes()[0].asSubclass(Event.class));
                    }
                }
            } catch (ClassNotFoundException ex) {
                throw new IOException(ex);
            }
        }
    }

    private <T extends Event> void subscribe(Method method, Class<T> eventType) {
        IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? modBus : NeoForge.EVENT_BUS;
        bus.addListener(eventType, event -> {
            try {
                method.invoke(null, event);
            } catch (IllegalAccessException | InvocationTargetException ex) {
                throw new IllegalStateException("Listener " + method + " failed", ex);
            }
        });
    }

    public MinecraftServer startServer(Path world) {
        server = new MinecraftServer(world, out);
        // Only ServerStartedEvent is posted; NeoForge's server also posts ServerAboutToStartEvent
        // and ServerStartingEvent before it.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    public void stopServer() {
        client.setScreen(null);
        client.player = null;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        server = null;
    }

    public void tick() {
        long start = System.nanoTime();
        server.runAllTasks();
        // Only the Pre half of the server tick is posted; NeoForge also posts ServerTickEvent.Post
        // after the tick's work. The spark measurement here covers just the queued tasks and the
        // Pre listeners.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        spark.recordTick(start, System.nanoTime() - start);
        client.runAllTasks();
        // Only ClientTickEvent.Post is posted; NeoForge's client also posts ClientTickEvent.Pre at
        // the start of each tick.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (client.screen != null) client.screen.tick();
    }

    /** Runs one input line; false once the server has stopped. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "join" -> join(words.length > 1 ? Integer.parseInt(words[1]) : 4);
            case "leave" -> leave();
            // Presses the F key named by the argument in every registered mapping: key F3 sends
            // KEY_F1 + 2, and only a mapping bound to that code counts the press.
            case "key" -> keys.forEach(key -> key.press(InputConstants.KEY_F1 - 1 + Integer.parseInt(words[1].substring(1))));
            case "click" -> client.screen.mouseClicked(Double.parseDouble(words[1]), Double.parseDouble(words[2]), 0);
            case "screen" -> render().forEach(text -> out.println("  " + text.x() + "," + text.y() + "  " + text.text()));
            case "close" -> client.screen.onClose();
            case "stop" -> {
                stopServer();
                return false;
            }
            default -> {
                if (!line.startsWith("/")) throw new IllegalArgumentException("unknown line: " + line);
                command(line);
            }
        }
        return true;
    }

    private void join(int permissionLevel) {
        // Derives the UUID the way vanilla derives an offline-mode player's UUID, here for the
        // name Dev.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, permissionLevel);
        player.setPos(0.5, 64.0, 0.5);
        // The player goes straight into the list without NeoForge's PlayerLoggedInEvent, which a
        // real join posts.
        server.getPlayerList().getPlayers().add(player);
        client.player = player;
        out.println("Dev joined the game (permission level " + permissionLevel + ")");
    }

    private void leave() {
        client.setScreen(null);
        // Removed without posting NeoForge's PlayerLoggedOutEvent.
        server.getPlayerList().getPlayers().remove((ServerPlayer) client.player);
        client.player = null;
        out.println("Dev left the game");
    }

    private void command(String line) {
        CommandSourceStack source = client.player instanceof ServerPlayer player
                ? new CommandSourceStack(server, player, player.permissionLevel())
                : new CommandSourceStack(server, null, 4);
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException ex) {
            out.println(ex.getMessage());
        }
    }

    /** Renders the open screen once and returns the text it drew. */
    public List<GuiGraphics.Text> render() {
        GuiGraphics graphics = new GuiGraphics();
        if (client.screen != null) client.screen.render(graphics, -1, -1, 0F);
        return graphics.texts();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: host.Launcher <world folder>   (input lines on standard input, see README)");
            System.exit(2);
        }
        System.setProperty("log4j2.level", "INFO");
        Launcher launcher = new Launcher(System.out, new File("."));
        launcher.startServer(Path.of(args[0]));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add("stop");
        }, "Launcher-Input");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        long waitUntil = 0L;
        while (true) {
            launcher.tick();
            String line = System.nanoTime() >= waitUntil ? lines.poll() : null;
            if (line != null && !line.isBlank()) {
                System.out.println("> " + line);
                try {
                    if (line.trim().startsWith("wait ")) waitUntil = System.nanoTime() + (long) (Double.parseDouble(line.trim().substring(5)) * 1e9);
                    else if (!launcher.run(line)) break;
                } catch (RuntimeException ex) {
                    System.out.println("launcher: " + ex);
                }
            }
            nextTick += 50_000_000L;
            long sleep = nextTick - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
        System.exit(0);
    }
}
