// Stand-in for Minecraft 1.20.1's ServerCommandSource (not the real game): who runs a server command,
// at which permission level, and where its feedback goes.
package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 implements class_2172 {
    private final class_2165 output;
    private final class_3218 world;
    private final int level;
    private final String name;
    private final MinecraftServer server;
    private final class_1297 entity;

    public class_2168(class_2165 output, class_3218 world, int level, String name, MinecraftServer server, class_1297 entity) {
        this.output = output;
        this.world = world;
        this.level = level;
        this.name = name;
        this.server = server;
        this.entity = entity;
    }

    /** ServerCommandSource.sendFeedback */
    public void method_9226(Supplier<class_2561> feedbackSupplier, boolean broadcastToOps) {
        // broadcastToOps is ignored, so feedback goes only to this source's output and never to
        // operators as in the game.
        output.method_43496(feedbackSupplier.get());
    }

    /** ServerCommandSource.sendError */
    public void method_9213(class_2561 message) {
        // Red is added as a section-sign code on the plain string, so any styling of the message
        // is lost.
        output.method_43496(class_2561.method_43470("\u00a7c" + message.getString()));
    }

    /** ServerCommandSource.getServer */
    public MinecraftServer method_9211() {
        return server;
    }

    /** ServerCommandSource.getPlayer: null unless a player runs the command. */
    public class_3222 method_44023() {
        return entity instanceof class_3222 player ? player : null;
    }

    /** ServerCommandSource.withWorld */
    public class_2168 method_9227(class_3218 newWorld) {
        return new class_2168(output, newWorld, level, name, server, entity);
    }

    /** ServerCommandSource.withEntity */
    public class_2168 method_9232(class_1297 newEntity) {
        return new class_2168(output, world, level, newEntity.method_5477().getString(), server, newEntity);
    }

    @Override
    public boolean method_9259(int requiredLevel) {
        return level >= requiredLevel;
    }
}
