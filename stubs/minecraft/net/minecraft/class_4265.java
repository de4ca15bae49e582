// Stand-in for Minecraft 1.20.1's ElementListWidget (not the real game): an entry list whose entries
// are themselves parents of child elements.
package net.minecraft;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class class_4265<E extends class_4265.class_4266<E>> extends class_350<E> {
    public class_4265(class_310 client, int width, int height, int top, int bottom, int itemHeight) {
        super(client, width, height, top, bottom, itemHeight);
    }

    /** ElementListWidget.Entry: clicks go to its children, keys and characters to its focused child. */
    public abstract static class class_4266<E extends class_4266<E>> extends class_350.class_351<E> implements class_4069 {
        @Nullable
        private class_364 focusedChild;

        public class_4266() {
        }

        /** ElementListWidget.Entry.selectableChildren */
        public abstract List<? extends class_6379> method_37025();

        /** ParentElement.getFocused */
        @Nullable
        @Override
        public class_364 method_25399() {
            return focusedChild;
        }

        /** ParentElement.setFocused */
        @Override
        public void method_25395(@Nullable class_364 focused) {
            if (focusedChild != null) {
                focusedChild.method_25365(false);
            }
            if (focused != null) {
                focused.method_25365(true);
            }
            focusedChild = focused;
        }
    }
}
