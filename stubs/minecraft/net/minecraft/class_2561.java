// Stand-in for Minecraft 1.20.1's Text (not the real game): a chat or screen text.
package net.minecraft;

public interface class_2561 extends class_5348 {
    /** Text.literal */
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }

    /** Text.empty */
    static class_5250 method_43473() {
        return new class_5250("");
    }
}
