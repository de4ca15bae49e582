// Stand-in for Minecraft 1.20.1's ShaderProgram (not the real game; nothing is drawn).
package net.minecraft;

public class class_5944 {
}
