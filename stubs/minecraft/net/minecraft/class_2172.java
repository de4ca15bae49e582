// Stand-in for Minecraft 1.20.1's CommandSource (not the real game).
package net.minecraft;

public interface class_2172 {
    /** CommandSource.hasPermissionLevel */
    boolean method_9259(int level);
}
