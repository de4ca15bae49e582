// Stand-in for Minecraft 1.20.1's CommandRegistryAccess (not the real game; the mod calls none of its members).
package net.minecraft;

public interface class_7157 {
}
