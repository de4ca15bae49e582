// Stand-in for Minecraft 1.20.1's VertexFormat (not the real game).
package net.minecraft;

public class class_293 {
    /** VertexFormat.DrawMode */
    public enum class_5596 {
        field_27377, // LINES
        field_27378, // LINE_STRIP
        field_27382 // QUADS
    }
}
