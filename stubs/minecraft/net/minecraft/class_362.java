// Stand-in for Minecraft 1.20.1's AbstractParentElement (not the real game): a parent element that
// remembers its focused child and whether the left button is held since a child took a click, so
// that the release and drags go to that child.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public abstract class class_362 implements class_4069 {
    @Nullable
    private class_364 focused;
    private boolean dragging;

    /** ParentElement.getFocused */
    @Nullable
    @Override
    public class_364 method_25399() {
        return focused;
    }

    /** ParentElement.setFocused: the old child loses the focus, the new one gets it. */
    @Override
    public void method_25395(@Nullable class_364 focused) {
        if (this.focused != null) {
            this.focused.method_25365(false);
        }
        if (focused != null) {
            focused.method_25365(true);
        }
        this.focused = focused;
    }

    /** Element.setFocused: losing the focus also takes it from the focused child. */
    @Override
    public void method_25365(boolean focused) {
        if (!focused) {
            method_25395(null);
        }
    }

    /** Element.isFocused */
    @Override
    public boolean method_25370() {
        return focused != null;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (class_4069.super.method_25402(mouseX, mouseY, button)) {
            if (button == 0) {
                dragging = true;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // A release of another button leaves dragging set and returns false; the game's
        // ParentElement clears dragging on every release.
        if (button != 0 || !dragging) {
            return false;
        }
        dragging = false;
        return class_4069.super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return dragging && button == 0 && class_4069.super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }
}
