// Stand-in for Minecraft 1.20.1's Camera (not the real game): where the player's eyes are.
package net.minecraft;

public class class_4184 {
    private class_243 pos = new class_243(0, 0, 0);

    /** The host's part: the camera follows the player. */
    public void setPos(class_243 pos) {
        this.pos = pos;
    }

    /** Camera.getPos */
    public class_243 method_19326() {
        return pos;
    }
}
