// Stand-in for Minecraft 1.20.1's NarrationMessageBuilder (not the real game): only passed along;
// the stand-in narrates nothing.
package net.minecraft;

public interface class_6382 {
}
