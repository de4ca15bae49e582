// Stand-in for Minecraft 1.20.1's VertexFormats (not the real game).
package net.minecraft;

public final class class_290 {
    /** VertexFormats.POSITION_COLOR */
    public static final class_293 field_1576 = new class_293();

    private class_290() {
    }
}
