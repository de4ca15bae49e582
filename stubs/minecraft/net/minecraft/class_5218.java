// Stand-in for Minecraft 1.20.1's WorldSavePath (not the real game): folders of a saved world.
package net.minecraft;

public class class_5218 {
    /** WorldSavePath.PLAYERDATA */
    public static final class_5218 field_24182 = new class_5218("playerdata");
    /** WorldSavePath.ROOT */
    public static final class_5218 field_24188 = new class_5218(".");

    public final String relativePath;

    private class_5218(String relativePath) {
        this.relativePath = relativePath;
    }
}
