// Stand-in for Minecraft 1.20.1's ItemConvertible (not the real game).
package net.minecraft;

public interface class_1935 {
}
