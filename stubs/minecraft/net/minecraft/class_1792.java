// Stand-in for Minecraft 1.20.1's Item (not the real game).
package net.minecraft;

public class class_1792 implements class_1935 {
}
