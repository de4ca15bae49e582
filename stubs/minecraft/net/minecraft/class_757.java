// Stand-in for Minecraft 1.20.1's GameRenderer (not the real game): the camera.
package net.minecraft;

public class class_757 {
    private static final class_5944 POSITION_COLOR_PROGRAM = new class_5944();
    private final class_4184 camera = new class_4184();

    /** GameRenderer.getCamera */
    public class_4184 method_19418() {
        return camera;
    }

    /** GameRenderer.getPositionColorProgram */
    public static class_5944 method_34540() {
        return POSITION_COLOR_PROGRAM;
    }
}
