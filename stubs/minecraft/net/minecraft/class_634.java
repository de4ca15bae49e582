// Stand-in for Minecraft 1.20.1's ClientPlayNetworkHandler (not the real game; the mod calls none of its members).
package net.minecraft;

public class class_634 {
}
