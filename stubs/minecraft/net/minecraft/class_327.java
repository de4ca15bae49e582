// Stand-in for Minecraft 1.20.1's TextRenderer (not the real game): string widths of a fixed-width
// font 9 pixels high, formatting codes taking no room.
package net.minecraft;

public class class_327 {
    /** TextRenderer.fontHeight */
    public final int field_2000 = 9;

    /** TextRenderer.getWidth */
    public int method_1727(String text) {
        // The game sums each glyph's own width instead.
        return text == null ? 0 : 6 * text.replaceAll("\u00a7.", "").length();
    }

    /** TextRenderer.getWidth */
    public int method_27525(class_5348 text) {
        return method_1727(text.getString());
    }
}
