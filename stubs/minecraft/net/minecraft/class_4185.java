// Stand-in for Minecraft 1.20.1's ButtonWidget (not the real game): a pressable widget made by its
// builder that runs its press action when pressed.
package net.minecraft;

public class class_4185 extends class_4264 {
    private final class_4241 onPress;

    private class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** ButtonWidget.builder */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    /** PressableWidget.onPress */
    @Override
    public void method_25306() {
        onPress.onPress(this);
    }

    /** ButtonWidget.PressAction */
    @FunctionalInterface
    public interface class_4241 {
        /** ButtonWidget.PressAction.onPress */
        void onPress(class_4185 button);
    }

    /** ButtonWidget.Builder */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** ButtonWidget.Builder.dimensions */
        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** ButtonWidget.Builder.build */
        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress);
        }
    }
}
