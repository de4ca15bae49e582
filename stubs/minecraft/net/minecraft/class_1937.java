// Stand-in for Minecraft 1.20.1's World (not the real game): a dimension and its key.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public abstract class class_1937 {
    private final class_5321<class_1937> registryKey;

    protected class_1937(String id) {
        this.registryKey = new class_5321<>(new class_2960(id));
    }

    /** World.getRegistryKey */
    public class_5321<class_1937> method_27983() {
        return registryKey;
    }

    /** World.getServer: null on the client. */
    public MinecraftServer method_8503() {
        return null;
    }
}
