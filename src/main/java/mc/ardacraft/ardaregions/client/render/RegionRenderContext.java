/*
 * Forwards colors, vertices and primitive begin/end calls to a RegionRenderSink, shifting each
 * vertex by the camera position captured in init. Every builder method returns this so calls can
 * be chained, and flush hands the final commit to the sink.
 */
package mc.ardacraft.ardaregions.client.render;

import net.minecraft.class_243;
import net.minecraft.class_4184;

public class RegionRenderContext {
    private final RegionRenderSink sink;
    private class_243 cameraPos;
    private float partialTicks;

    public RegionRenderContext(RegionRenderSink sink) {
        this.sink = sink;
    }
    /**
     * Stores the camera position and partial ticks for later vertex calls; each call replaces the
     * previous values.
     */
    public void init(class_4184 camera, float partialTicks) {
        this.cameraPos = camera.method_19326();
        this.partialTicks = partialTicks;
    }

    public class_243 cameraPos() { return cameraPos; }
    public float partialTicks() { return partialTicks; }

    public RegionRenderContext color(float r, float g, float b, float alpha) {
        sink.color(r, g, b, alpha);
        return this;
    }

    public RegionRenderContext vertex(double x, double y, double z) {
        // Before any init call cameraPos is null, so coordinates reach the sink unshifted.
        if(cameraPos != null) {
            // Example: camera at (100, 64, -20) and vertex (110, 70, -20) reach the sink as (10,
            // 6, 0).
            sink.vertex(x - cameraPos.field_1352, y - cameraPos.field_1351, z - cameraPos.field_1350);
        } else {
            sink.vertex(x, y, z);
        }
        return this;
    }

    public RegionRenderContext beginLineLoop() {
        sink.beginLineLoop();
        return this;
    }

    public RegionRenderContext endLineLoop() {
        sink.endLineLoop();
        return this;
    }

    public RegionRenderContext beginLines() {
        sink.beginLines();
        return this;
    }
    public RegionRenderContext endLines() {
        sink.endLines();
        return this;
    }
    public RegionRenderContext beginQuads() {
        sink.beginQuads();
        return this;
    }
    public RegionRenderContext endQuads() {
        sink.endQuads();
        return this;
    }

    public void flush() { sink.flush(); }

}
