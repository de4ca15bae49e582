// Stand-in for Minecraft 1.20.1's RenderPhase (not the real game; nothing is drawn).
package net.minecraft;

public abstract class class_4668 {
    /** RenderPhase.startDrawing */
    public void method_23516() {
    }

    /** RenderPhase.endDrawing */
    public void method_23518() {
    }
}
