// Stand-in for Minecraft 1.20.1's Window (not the real game): 1920x1080 at GUI scale 3.
package net.minecraft;

public class class_1041 {
    /** Window.getScaleFactor */
    public double method_4495() {
        // These are fixed values here. The game's values follow the window size and the GUI scale
        // setting.
        return 3.0;
    }

    /** Window.getScaledWidth */
    public int method_4486() {
        return 640;
    }

    /** Window.getScaledHeight */
    public int method_4502() {
        return 360;
    }
}
