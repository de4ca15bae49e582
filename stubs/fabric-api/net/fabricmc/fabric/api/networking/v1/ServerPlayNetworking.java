// Stand-in for Fabric API (not the real library): server side of the mod's packets.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.PlayConnection;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    public static boolean registerGlobalReceiver(class_2960 channelName, PlayChannelHandler channelHandler) {
        return PlayConnection.SERVER_RECEIVERS.putIfAbsent(channelName, channelHandler) == null;
    }

    /**
     * Drops the packet unless the player is the connected one with a client receiver, where Fabric
     * API sends it anyway.
     */
    public static void send(class_3222 player, class_2960 channelName, class_2540 buf) {
        PlayConnection.sendToClient(player, channelName, buf);
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, PacketSender responseSender);
    }
}
