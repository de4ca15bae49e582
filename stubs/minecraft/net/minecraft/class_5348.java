// Stand-in for Minecraft 1.20.1's StringVisitable (not the real game): text that has a plain string.
package net.minecraft;

public interface class_5348 {
    String getString();
}
