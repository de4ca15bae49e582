// Stand-in for Minecraft 1.20.1's Tessellator (not the real game): nothing is drawn; the vertices of
// each batch are counted for the host's "render" line.
package net.minecraft;

public class class_289 {
    private static final class_289 INSTANCE = new class_289();
    private static int drawnVertices;
    private final class_287 buffer = new class_287();

    /** Tessellator.getInstance */
    public static class_289 method_1348() {
        return INSTANCE;
    }

    /** Tessellator.getBuffer */
    public class_287 method_1349() {
        return buffer;
    }

    /** Tessellator.draw */
    public void method_1350() {
        drawnVertices += buffer.end();
    }

    /** The host's part: the vertices drawn since the last call. */
    public static int takeDrawnVertices() {
        int count = drawnVertices;
        drawnVertices = 0;
        return count;
    }
}
