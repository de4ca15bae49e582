// Stand-in for Minecraft 1.20.1's NativeImage (not the real game): pixels in memory, ABGR ints.
package net.minecraft;

public class class_1011 implements AutoCloseable {
    private final class_1012 format;
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useStb is ignored and pixels live in a Java int array, where the real NativeImage allocates
     * off-heap memory.
     */
    public class_1011(class_1012 format, int width, int height, boolean useStb) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** NativeImage.getWidth */
    public int method_4307() {
        return width;
    }

    /** NativeImage.getHeight */
    public int method_4323() {
        return height;
    }

    /** NativeImage.setColor */
    public void method_4305(int x, int y, int color) {
        checkOpen(x, y);
        pixels[x + y * width] = color;
    }

    /** NativeImage.getColor */
    public int method_4315(int x, int y) {
        checkOpen(x, y);
        return pixels[x + y * width];
    }

    private void checkOpen(int x, int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    /** NativeImage.Format */
    public enum class_1012 {
        field_4997 // RGBA
    }
}
