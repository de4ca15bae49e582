// Stand-in for Minecraft 1.20.1's Tooltip (not the real game): holds the tooltip's text; the
// stand-in never shows it.
package net.minecraft;

public final class class_7919 {
    private final class_2561 text;

    private class_7919(class_2561 text) {
        this.text = text;
    }

    /** Tooltip.of */
    public static class_7919 method_47407(class_2561 text) {
        return new class_7919(text);
    }
}
