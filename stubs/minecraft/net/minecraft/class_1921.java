// Stand-in for Minecraft 1.20.1's RenderLayer (not the real game).
package net.minecraft;

public class class_1921 extends class_4668 {
    private static final class_1921 LINES = new class_1921();
    private static final class_1921 TRANSLUCENT = new class_1921();

    /** RenderLayer.getLines */
    public static class_1921 method_23594() {
        return LINES;
    }

    /** RenderLayer.getTranslucent */
    public static class_1921 method_23583() {
        return TRANSLUCENT;
    }
}
