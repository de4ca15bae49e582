// Stand-in for Minecraft 1.20.1's Formatting (not the real game): the formats the mod uses.
package net.minecraft;

public enum class_124 {
    field_1061('c'), // RED
    field_1065('6'), // GOLD
    field_1067('l'), // BOLD
    field_1068('f'), // WHITE
    field_1080('7'); // GRAY

    private final char code;

    class_124(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
