// Stand-in for Minecraft 1.20.1's ParentElement (not the real game): an element made of child
// elements; clicks go to the children in order (the one that takes it becomes the focused child),
// scrolls to the child under the cursor, keys and characters to the focused child.
package net.minecraft;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface class_4069 extends class_364 {
    /** ParentElement.children */
    List<? extends class_364> method_25396();

    /** ParentElement.getFocused */
    @Nullable
    class_364 method_25399();

    /** ParentElement.setFocused */
    void method_25395(@Nullable class_364 focused);

    @Override
    default boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : List.copyOf(method_25396())) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean method_25406(double mouseX, double mouseY, int button) {
        class_364 focused = method_25399();
        return focused != null && focused.method_25406(mouseX, mouseY, button);
    }

    @Override
    default boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Unlike Minecraft, which passes a drag on only while dragging with the left button, this
        // stub passes every drag to the focused child.
        class_364 focused = method_25399();
        return focused != null && focused.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    default boolean method_25401(double mouseX, double mouseY, double amount) {
        for (class_364 child : List.copyOf(method_25396())) {
            if (child.method_25405(mouseX, mouseY)) {
                return child.method_25401(mouseX, mouseY, amount);
            }
        }
        return false;
    }

    @Override
    default boolean method_25404(int keyCode, int scanCode, int modifiers) {
        class_364 focused = method_25399();
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean method_25400(char chr, int modifiers) {
        class_364 focused = method_25399();
        return focused != null && focused.method_25400(chr, modifiers);
    }
}
