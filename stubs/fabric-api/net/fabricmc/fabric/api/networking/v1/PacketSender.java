// Stand-in for Fabric API (not the real library): the sender handed to receivers (the mod calls none of its members).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
