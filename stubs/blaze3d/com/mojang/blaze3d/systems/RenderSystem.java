// Stand-in for blaze3d's RenderSystem (not the real library): render state calls that draw nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.class_4587;
import net.minecraft.class_5944;

public final class RenderSystem {
    private static final class_4587 MODEL_VIEW_STACK = new class_4587();

    private RenderSystem() {
    }

    /**
     * Each call here has an empty body, unlike blaze3d, which sets OpenGL render state.
     */
    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void applyModelViewMatrix() {
    }

    public static void enableDepthTest() {
    }

    public static void depthMask(boolean mask) {
    }

    public static void setShader(Supplier<class_5944> program) {
    }

    public static class_4587 getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static void disableCull() {
    }

    public static void enableCull() {
    }

    public static void lineWidth(float width) {
    }
}
