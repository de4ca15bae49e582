// Stand-in for Fabric API (not the real library): client side of the mod's packets.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.PlayConnection;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    public static boolean registerGlobalReceiver(class_2960 channelName, PlayChannelHandler channelHandler) {
        return PlayConnection.CLIENT_RECEIVERS.putIfAbsent(channelName, channelHandler) == null;
    }

    public static boolean canSend(class_2960 channelName) {
        return PlayConnection.canSendToServer(channelName);
    }

    /**
     * Out of game, this stub drops the packet silently, where Fabric API throws
     * IllegalStateException.
     */
    public static void send(class_2960 channelName, class_2540 buf) {
        PlayConnection.sendToServer(channelName, buf);
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
