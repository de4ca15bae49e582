// Stand-in for Fabric API's networking (not the real library): joins the host's one client to its
// server in one JVM. A packet is the bytes its sender wrote, handed to the other side's receiver on
// that side's task queue.
package net.fabricmc.fabric.impl.networking;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_634;

public final class PlayConnection {
    public static final Map<class_2960, ServerPlayNetworking.PlayChannelHandler> SERVER_RECEIVERS = new ConcurrentHashMap<>();
    public static final Map<class_2960, ClientPlayNetworking.PlayChannelHandler> CLIENT_RECEIVERS = new ConcurrentHashMap<>();
    private static final PacketSender SENDER = new PacketSender() {
    };

    /** The connected player on the server, and the client that plays it; null while none is connected. */
    private static volatile class_3222 serverPlayer;
    private static volatile class_310 client;
    private static volatile class_634 clientHandler;

    private PlayConnection() {
    }

    public static void connect(class_3222 player, class_310 playerClient, class_634 handler) {
        serverPlayer = player;
        client = playerClient;
        clientHandler = handler;
    }

    public static void disconnect() {
        serverPlayer = null;
        client = null;
        clientHandler = null;
    }

    public static PacketSender sender() {
        return SENDER;
    }

    public static void sendToClient(class_3222 player, class_2960 channel, class_2540 buf) {
        class_310 target = client;
        ClientPlayNetworking.PlayChannelHandler receiver = CLIENT_RECEIVERS.get(channel);
        if (player != serverPlayer || target == null || receiver == null) {
            return;
        }
        class_2540 received = copy(buf);
        class_634 handler = clientHandler;
        // The receiver runs on the client's task queue here, where Fabric API calls it on the
        // network thread, so handlers there must schedule game work themselves.
        target.execute(() -> receiver.receive(target, handler, received, SENDER));
    }

    public static void sendToServer(class_2960 channel, class_2540 buf) {
        class_3222 player = serverPlayer;
        ServerPlayNetworking.PlayChannelHandler receiver = SERVER_RECEIVERS.get(channel);
        if (player == null || receiver == null) {
            return;
        }
        class_2540 received = copy(buf);
        // Likewise, the server receiver runs on the server's task queue, not on the network
        // thread.
        player.method_5682().execute(() -> receiver.receive(player.method_5682(), player, player.field_13987, received, SENDER));
    }

    public static boolean canSendToServer(class_2960 channel) {
        return serverPlayer != null && SERVER_RECEIVERS.containsKey(channel);
    }

    private static class_2540 copy(class_2540 buf) {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), bytes);
        return new class_2540(Unpooled.wrappedBuffer(bytes));
    }
}
