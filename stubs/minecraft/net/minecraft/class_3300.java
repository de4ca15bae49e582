// Stand-in for Minecraft 1.20.1's ResourceManager (not the real game): assets/<namespace>/<path> on the class path.
package net.minecraft;

@FunctionalInterface
public interface class_3300 extends class_5912 {
}
