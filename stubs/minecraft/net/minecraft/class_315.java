// Stand-in for Minecraft 1.20.1's GameOptions (not the real game).
package net.minecraft;

public class class_315 {
    /** GameOptions.hudHidden */
    public boolean field_1842;
    private final class_7172<Integer> viewDistance = new class_7172<>(12);

    /** GameOptions.getViewDistance */
    public class_7172<Integer> method_42503() {
        return viewDistance;
    }
}
