// Stand-in for Minecraft 1.20.1's ScrollableWidget (not the real game): the base of a widget whose
// contents could scroll; the stand-in's contents never need to, so it handles no keys itself.
package net.minecraft;

public abstract class class_7528 extends class_339 {
    public class_7528(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** Element.keyPressed: no scrolling keys here; subclasses add their own. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return false;
    }
}
