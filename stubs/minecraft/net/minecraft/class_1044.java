// Stand-in for Minecraft 1.20.1's AbstractTexture (not the real game).
package net.minecraft;

public abstract class class_1044 implements AutoCloseable {
    @Override
    public void close() {
    }
}
