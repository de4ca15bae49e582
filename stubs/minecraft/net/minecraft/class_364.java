// Stand-in for Minecraft 1.20.1's Element (not the real game): something on a screen that can take
// mouse, key and character input and hold the keyboard focus. Every input method ignores the input
// unless an implementation says otherwise.
package net.minecraft;

public interface class_364 {
    /** Element.mouseMoved */
    default void method_16014(double mouseX, double mouseY) {
    }

    /** Element.mouseClicked */
    default boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    /** Element.mouseReleased */
    default boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }

    /** Element.mouseDragged */
    default boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    /** Element.mouseScrolled */
    default boolean method_25401(double mouseX, double mouseY, double amount) {
        return false;
    }

    /** Element.keyPressed */
    default boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** Element.charTyped */
    default boolean method_25400(char chr, int modifiers) {
        return false;
    }

    /** Element.isMouseOver */
    default boolean method_25405(double mouseX, double mouseY) {
        return false;
    }

    /** Element.setFocused */
    void method_25365(boolean focused);

    /** Element.isFocused */
    boolean method_25370();
}
