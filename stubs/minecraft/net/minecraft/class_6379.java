// Stand-in for Minecraft 1.20.1's Selectable (not the real game): only marks an element that
// narration could select; the stand-in narrates nothing.
package net.minecraft;

public interface class_6379 {
}
