// Stand-in for Minecraft 1.20.1's Drawable (not the real game): something drawn each frame.
package net.minecraft;

public interface class_4068 {
    /** Drawable.render */
    void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
