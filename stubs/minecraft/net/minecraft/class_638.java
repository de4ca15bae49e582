// Stand-in for Minecraft 1.20.1's ClientWorld (not the real game).
package net.minecraft;

public class class_638 extends class_1937 {
    public class_638(String id) {
        super(id);
    }
}
