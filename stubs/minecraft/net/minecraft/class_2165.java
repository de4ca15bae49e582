// Stand-in for Minecraft 1.20.1's CommandOutput (not the real game): where command feedback goes.
package net.minecraft;

public interface class_2165 {
    /** CommandOutput.sendMessage */
    void method_43496(class_2561 message);
}
