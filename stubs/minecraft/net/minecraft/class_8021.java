// Stand-in for Minecraft 1.20.1's Widget (not the real game): a rectangle placed on the screen.
package net.minecraft;

public interface class_8021 {
    /** Widget.setX */
    void method_46421(int x);

    /** Widget.setY */
    void method_46419(int y);

    /** Widget.getX */
    int method_46426();

    /** Widget.getY */
    int method_46427();

    /** Widget.getWidth */
    int method_25368();

    /** Widget.getHeight */
    int method_25364();
}
