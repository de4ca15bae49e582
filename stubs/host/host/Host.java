// The stand-in host (not Minecraft): does the game's part for the mod like a singleplayer game, an
// integrated server and one client in one JVM, and turns input lines into what the player does.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.impl.networking.PlayConnection;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_289;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;

public final class Host {
    public static final String PLAYER_NAME = "Player";
    private static final List<String> WORLDS = List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");

    /** The game's client lives as long as the JVM, and the mods are initialised once, as in the game. */
    private static class_310 client;

    private final MinecraftServer server;
    private final class_3222 serverPlayer;
    private final CommandDispatcher<FabricClientCommandSource> clientCommands = new CommandDispatcher<>();
    private double mouseX;
    private double mouseY;
    private long lastTick;

    private Host(MinecraftServer server, class_3222 serverPlayer) {
        this.server = server;
        this.serverPlayer = serverPlayer;
    }

    /** The mods (first time only), the server on saves/world, and the player joining. */
    public static Host start() {
        if (client == null) {
            FabricLoaderImpl.INSTANCE.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
            client = new class_310();
            FabricLoaderImpl.INSTANCE.getEntrypoints("client", ClientModInitializer.class)
                    .forEach(ClientModInitializer::onInitializeClient);
        }
        Path worldDirectory = Paths.get("saves", "world").toAbsolutePath();
        worldDirectory.toFile().mkdirs();
        MinecraftServer server = new MinecraftServer(worldDirectory, WORLDS);
        server.createCommandManager();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);

        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(uuid, PLAYER_NAME);
        class_3222 player = new class_3222(server.method_30002(), profile, 4);
        player.setPos(0, 64, 0);
        server.method_3760().add(player);
        server.method_3793().method_14508(profile);
        class_638 world = new class_638(WORLDS.get(0));
        client.field_1687 = world;
        client.field_1724 = new class_746(world, profile);
        client.field_1724.setPos(0, 64, 0);
        class_634 handler = new class_634();
        PlayConnection.connect(player, client, handler);

        Host host = new Host(server, player);
        ClientCommandRegistrationCallback.EVENT.invoker().register(host.clientCommands, new class_7157() {
        });
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, PlayConnection.sender(), server);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, PlayConnection.sender(), client);
        return host;
    }

    public class_3222 serverPlayer() {
        return serverPlayer;
    }

    public static class_310 client() {
        return client;
    }

    /** The client's command tree, as the chat field completes from it. */
    public CommandDispatcher<FabricClientCommandSource> clientCommands() {
        return clientCommands;
    }

    /** One input line, then one tick. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (line.startsWith("/")) {
                chatCommand(line.substring(1));
            } else if (words[0].equals("server") && words.length > 1 && words[1].startsWith("/")) {
                server.method_3734().method_44252(serverPlayer.method_5671(), line.trim().substring("server".length()).trim());
            } else if (words[0].equals("tick")) {
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 1; i < count; i++) {
                    tick();
                }
            } else if (words[0].equals("tp")) {
                double x = Double.parseDouble(words[1]);
                double y = Double.parseDouble(words[2]);
                double z = Double.parseDouble(words[3]);
                serverPlayer.setPos(x, y, z);
                client.field_1724.setPos(x, y, z);
            } else if (words[0].equals("op")) {
                serverPlayer.setPermissionLevel(Integer.parseInt(words[1]));
            } else if (words[0].equals("render")) {
                render();
            } else if (words[0].equals("type")) {
                String text = line.substring(line.indexOf("type") + 4);
                text = text.startsWith(" ") ? text.substring(1) : text;
                frame(false);
                for (char c : text.toCharArray()) {
                    screen().ifPresent(s -> s.method_25400(c, 0));
                }
            } else if (words[0].equals("key")) {
                int key = Integer.parseInt(words[1]);
                frame(false);
                screen().ifPresent(s -> s.method_25404(key, 0, 0));
            } else if (!mouse(words)) {
                Console.print("[host] unknown line: " + line.trim());
            }
        } catch (RuntimeException e) {
            Console.print("[host] cannot run '" + line.trim() + "': " + e);
        }
        tick();
    }

    private java.util.Optional<class_437> screen() {
        return java.util.Optional.ofNullable(client.field_1755);
    }

    /** The mouse lines, at scaled screen coordinates: the cursor moves there first, as a real one does. */
    private boolean mouse(String[] words) {
        String verb = words[0];
        if (!List.of("click", "press", "release", "drag", "scroll").contains(verb)) {
            return false;
        }
        double x = Double.parseDouble(words[1]);
        double y = Double.parseDouble(words[2]);
        class_437 screen = client.field_1755;
        if (screen == null) {
            return true;
        }
        if (x != mouseX || y != mouseY) {
            mouseX = x;
            mouseY = y;
            screen.method_16014(x, y);
        }
        frame(false);
        int button = words.length > 3 && !verb.equals("scroll") ? Integer.parseInt(words[3]) : 0;
        switch (verb) {
            case "click" -> {
                screen.method_25402(x, y, button);
                // The release is skipped when the press has changed the screen, whereas the game
                // would deliver it to whichever screen is then open.
                if (client.field_1755 == screen) {
                    screen.method_25406(x, y, button);
                }
            }
            case "press" -> screen.method_25402(x, y, button);
            case "release" -> screen.method_25406(x, y, button);
            case "drag" -> {
                double dx = Double.parseDouble(words[4]);
                double dy = Double.parseDouble(words[5]);
                mouseX = x + dx;
                mouseY = y + dy;
                screen.method_16014(mouseX, mouseY);
                screen.method_25403(mouseX, mouseY, button, dx, dy);
            }
            default -> screen.method_25401(x, y, Double.parseDouble(words[3]));
        }
        return true;
    }

    /** A command typed in chat: the client's command tree first, as Fabric does, else the server's. */
    private void chatCommand(String command) {
        FabricClientCommandSource source = new FabricClientCommandSource() {
            @Override
            public class_746 getPlayer() {
                return client.field_1724;
            }

            @Override
            public class_310 getClient() {
                return client;
            }

            @Override
            public boolean method_9259(int level) {
                return serverPlayer.method_5687(level);
            }
        };
        try {
            clientCommands.execute(command, source);
        } catch (CommandSyntaxException e) {
            if (e.isUnknownCommand()) {
                server.method_3734().method_44252(serverPlayer.method_5671(), command);
            } else {
                client.field_1724.method_7353(class_2561.method_43470("\u00a7c" + e.getMessage() + ": " + command), false);
            }
        }
    }

    /**
     * One game tick, at most twenty a second as in the game: server tasks, server tick events, client
     * tasks, client tick events, the open screen's tick.
     */
    public void tick() {
        long wait = lastTick + 50 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        lastTick = System.currentTimeMillis();
        server.runTasks();
        // Only the END tick events fire; START_SERVER_TICK and START_CLIENT_TICK, which the game
        // also fires, never run here.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        client.runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        // The screen ticks after END_CLIENT_TICK here, while the game ticks it inside the client
        // tick, before that event fires.
        if (client.field_1755 != null) {
            client.field_1755.method_25393();
        }
    }

    /** The "render" line: one frame, printing what was drawn. */
    public void render() {
        frame(true);
    }

    /**
     * One frame: the world render event, the HUD and the open screen. The game draws frames all the
     * time, and screens lay out their widgets while drawing, so input lines draw one unprinted frame first.
     */
    private void frame(boolean print) {
        class_746 player = client.field_1724;
        class_4184 camera = client.field_1773.method_19418();
        // Eye height is fixed at 1.62, the game's value for a standing player, so sneaking or
        // swimming eye heights are not followed.
        camera.setPos(new class_243(player.method_23317(), player.method_23318() + 1.62, player.method_23321()));
        class_4587 matrices = new class_4587();
        class_289.takeDrawnVertices();
        // Of the world render events only AFTER_TRANSLUCENT fires, and its tickDelta is always 0,
        // where the game passes the partial tick.
        WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(new WorldRenderContext() {
            @Override
            public class_4184 camera() {
                return camera;
            }

            @Override
            public class_4587 matrixStack() {
                return matrices;
            }

            @Override
            public float tickDelta() {
                return 0f;
            }
        });
        int vertices = class_289.takeDrawnVertices();
        class_332 context = new class_332();
        if (!client.field_1690.field_1842) {
            // The tick delta is always 0 here rather than the partial tick the game passes.
            HudRenderCallback.EVENT.invoker().onHudRender(context, 0f);
        }
        if (client.field_1755 != null) {
            client.field_1755.method_25394(context, (int) mouseX, (int) mouseY, 0f);
        }
        if (print) {
            Console.print("[world] " + vertices + " vertices");
            for (String text : context.getDrawnStrings()) {
                Console.print("[draw] " + Console.plain(text));
            }
        }
    }

    /** The player leaves (DISCONNECT) and the server stops (STOPPING). */
    public void quit() {
        if (client.field_1755 != null) {
            client.method_1507(null);
        }
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(serverPlayer.field_13987, server);
        PlayConnection.disconnect();
        server.method_3760().remove(serverPlayer);
        client.field_1724 = null;
        client.field_1687 = null;
        // Only SERVER_STOPPING fires; SERVER_STOPPED and the client's DISCONNECT event, which the
        // game also fires on leaving, are never invoked.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }
}
