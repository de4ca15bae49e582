// Stand-in for Minecraft 1.20.1's MinecraftServer (not the real game): the integrated server of one
// saved world, its worlds, players, commands and task queue.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.Console;
import net.minecraft.class_1255;
import net.minecraft.class_2165;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3312;
import net.minecraft.class_3324;
import net.minecraft.class_5218;

public class MinecraftServer extends class_1255<Runnable> implements class_2165 {
    private final Path worldDirectory;
    private final List<class_3218> worlds = new ArrayList<>();
    private final class_3324 playerManager = new class_3324();
    private final class_3312 userCache = new class_3312();
    private class_2170 commandManager;

    public MinecraftServer(Path worldDirectory, List<String> worldIds) {
        this.worldDirectory = worldDirectory;
        for (String id : worldIds) {
            worlds.add(new class_3218(this, id));
        }
    }

    /** The host's part: builds the command tree, which fires the registration callback. */
    public void createCommandManager() {
        commandManager = new class_2170(class_2170.class_5364.field_25421);
    }

    /** MinecraftServer.getCommandManager */
    public class_2170 method_3734() {
        return commandManager;
    }

    /** MinecraftServer.getOverworld */
    public class_3218 method_30002() {
        // The first world listed is taken as the overworld, and an empty list throws; Minecraft
        // looks the overworld up by its key.
        return worlds.get(0);
    }

    /** MinecraftServer.getPlayerManager */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** MinecraftServer.getSavePath */
    public Path method_27050(class_5218 savePath) {
        return worldDirectory.resolve(savePath.relativePath);
    }

    /** MinecraftServer.getWorlds */
    public Iterable<class_3218> method_3738() {
        return worlds;
    }

    /** MinecraftServer.getCommandSource: the console, at level 4. */
    public class_2168 method_3739() {
        return new class_2168(this, method_30002(), 4, "Server", this, null);
    }

    /** MinecraftServer.getUserCache */
    public class_3312 method_3793() {
        return userCache;
    }

    @Override
    public void method_43496(class_2561 message) {
        Console.print("[server] " + Console.plain(message.getString()));
    }
}
