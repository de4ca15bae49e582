// Stand-in for Minecraft 1.20.1's DrawContext (not the real game): nothing is drawn; each string is
// recorded for the host's "render" line.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final class_4587 matrices = new class_4587();
    private final List<String> drawnStrings = new ArrayList<>();

    /** The host's part: the strings drawn with this context, in order. */
    public List<String> getDrawnStrings() {
        return drawnStrings;
    }

    /** DrawContext.getMatrices */
    public class_4587 method_51448() {
        return matrices;
    }

    /** DrawContext.fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    /** DrawContext.drawTextWithShadow */
    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return method_51439(textRenderer, text, x, y, color, true);
    }

    /** DrawContext.drawCenteredTextWithShadow */
    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_51439(textRenderer, text, centerX - textRenderer.method_27525(text) / 2, y, color, true);
    }

    /** DrawContext.drawText */
    public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        // Unlike Minecraft's DrawContext, which renders the glyphs, this stub draws nothing and
        // only appends the plain string, without formatting, for the host to read back.
        drawnStrings.add(text.getString());
        return x + textRenderer.method_27525(text) + (shadow ? 1 : 0);
    }

    /** DrawContext.enableScissor */
    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    /** DrawContext.disableScissor */
    public void method_44380() {
    }

    /** DrawContext.drawTexture */
    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
    }

    /** DrawContext.drawTexture */
    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight,
            int textureWidth, int textureHeight) {
    }

    /** DrawContext.drawNineSlicedTexture */
    public void method_49697(class_2960 texture, int x, int y, int width, int height, int sideSliceWidth, int sideSliceHeight,
            int centerSliceWidth, int centerSliceHeight, int u, int v) {
    }

    /** DrawContext.drawItem */
    public void method_51427(class_1799 item, int x, int y) {
    }

    /** DrawContext.setShaderColor */
    public void method_51422(float red, float green, float blue, float alpha) {
    }
}
