/*
 * Collects region geometry between a begin call and its matching end call, then draws it with the
 * game's tessellator when the end call runs. Callers must set a color, open one primitive with
 * beginLineLoop, beginLines or beginQuads, add vertices, and close it with the matching end
 * method; a second begin before that end throws. Each vertex keeps the color current when it was
 * added, so one batch can mix colors. Every end method clears its list and resets the mode flags
 * whether or not anything was drawn, leaving the sink ready for the next begin.
 */
package mc.ardacraft.ardaregions.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1921;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_757;

public class BufferBuilderRegionRenderSink implements RegionRenderSink {
    // State tracking
    private boolean active;
    /**
     * Mode flags for the open primitive; vertex() checks them in the order line loop, lines, quads
     * and stores into the list of the first one set.
     */
    private boolean isLineLoop;
    private boolean isLines;
    private boolean isQuads;

    // Current color
    private float r = -1.0f;
    private float g;
    private float b;
    private float a;

    // Buffer builders
    private class_287 bufferBuilder;
    private class_1921 currentRenderLayer;

    // Vertex storage
    private final List<VertexData> lineLoopVertices = new ArrayList<>();
    /**
     * Each primitive has its own list, and only the list of the open mode fills between begin and
     * end.
     */
    private final List<VertexData> lineVertices = new ArrayList<>();
    private final List<VertexData> quadVertices = new ArrayList<>();

    // Camera position
    private double cameraX, cameraY, cameraZ;

    // Helper class to store vertex data
    private static class VertexData {
        /**
         * Snapshot of a position plus the color in effect when vertex() was called; later color()
         * calls do not change it.
         */
        final double x, y, z;
        final float r, g, b, a;

        VertexData(double x, double y, double z, float r, float g, float b, float a) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }
    }

    @Override
    public RegionRenderSink color(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
        return this;
    }

    @Override
    public RegionRenderSink vertex(double x, double y, double z) {
        // r starts at -1 to mark that color() was never called; a color whose red is -1 is
        // rejected the same way.
        if (r == -1.0f) {
            throw new IllegalStateException("No color has been set!");
        }
        if (!active) {
            throw new IllegalStateException("Tried to draw when not active");
        }

        // The first set flag wins, so a vertex always lands in exactly one list while a mode is
        // open.
        if (isLineLoop) {
            lineLoopVertices.add(new VertexData(x, y, z, r, g, b, a));
        } else if (isLines) {
            lineVertices.add(new VertexData(x, y, z, r, g, b, a));
        } else if (isQuads) {
            quadVertices.add(new VertexData(x, y, z, r, g, b, a));
        }

        return this;
    }

    @Override
    public RegionRenderSink beginLineLoop() {
        if (active) {
            throw new IllegalStateException("Already in an active rendering operation");
        }

        active = true;
        isLineLoop = true;
        isLines = false;
        lineLoopVertices.clear();

        return this;
    }

    @Override
    public RegionRenderSink endLineLoop() {
        if (!active || !isLineLoop) {
            throw new IllegalStateException("Not in a line loop operation");
        }

        // An empty loop draws nothing but still falls through to the state reset below.
        if (!lineLoopVertices.isEmpty()) {
            // Set up the render layer
            class_1921 renderLayer = class_1921.method_23594();
            class_289 tessellator = class_289.method_1348();
            class_287 builder = tessellator.method_1349();

            // Manually apply the render layer
            renderLayer.method_23516();

            // Begin line rendering
            builder.method_1328(class_293.class_5596.field_27378, class_290.field_1576);

            // Add all vertices
            for (VertexData v : lineLoopVertices) {
                // Emits every stored vertex in insertion order, each with its own color.
                builder.method_22912(v.x, v.y, v.z).method_22915(v.r, v.g, v.b, v.a).method_1344();
            }

            // Close the loop by adding the first vertex again
            if (lineLoopVertices.size() > 0) {
                // Sends the first vertex again after the last so the outline closes; for example
                // A, B, C is sent as A, B, C, A.
                VertexData first = lineLoopVertices.get(0);
                builder.method_22912(first.x, first.y, first.z).method_22915(first.r, first.g, first.b, first.a).method_1344();
            }

            // Draw and clean up
            tessellator.method_1350();
            // Runs after the draw to undo the setup applied before building.
            renderLayer.method_23518();
        }

        // Reset even when nothing was drawn, so a new begin call is accepted.
        active = false;
        isLineLoop = false;
        lineLoopVertices.clear();

        return this;
    }

    @Override
    public RegionRenderSink beginLines() {
        if (active) {
            throw new IllegalStateException("Already in an active rendering operation");
        }

        active = true;
        isLines = true;
        isLineLoop = false;
        lineVertices.clear();

        return this;
    }

    @Override
    public RegionRenderSink endLines() {
        if (!active || !isLines) {
            throw new IllegalStateException("Not in a lines operation");
        }

        // Needs a whole number of pairs: 6 vertices draw three segments, while 5 draw nothing, and
        // the list is still cleared below, so an odd count discards the whole batch.
        if (!lineVertices.isEmpty() && lineVertices.size() % 2 == 0) {
            // Set up the render layer
            class_1921 renderLayer = class_1921.method_23594();
            class_289 tessellator = class_289.method_1348();
            class_287 builder = tessellator.method_1349();

            // Manually apply the render layer
            renderLayer.method_23516();

            // Begin line rendering
            builder.method_1328(class_293.class_5596.field_27377, class_290.field_1576);

            // Add all vertices (in pairs for lines)
            for (int i = 0; i < lineVertices.size(); i += 2) {
                // i steps by 2, so v1 and v2 are the two ends of one segment: indices 0 and 1,
                // then 2 and 3, and so on.
                VertexData v1 = lineVertices.get(i);
                VertexData v2 = lineVertices.get(i + 1);

                builder.method_22912(v1.x, v1.y, v1.z).method_22915(v1.r, v1.g, v1.b, v1.a).method_1344();
                builder.method_22912(v2.x, v2.y, v2.z).method_22915(v2.r, v2.g, v2.b, v2.a).method_1344();
            }

            // Draw and clean up
            tessellator.method_1350();
            renderLayer.method_23518();
        }

        active = false;
        isLines = false;
        lineVertices.clear();

        return this;
    }

    @Override
    public RegionRenderSink beginQuads() {
        if (active) {
            throw new IllegalStateException("Already in an active rendering operation");
        }

        // Unlike the line begins, this clears all three flags.
        active = true;
        isQuads = true;
        isLines = false;
        isLineLoop = false;
        quadVertices.clear();

        return this;
    }

    @Override
    public RegionRenderSink endQuads() {
        if (!active || !isQuads) {
            throw new IllegalStateException("Not in a quads operation");
        }

        int quadCount = quadVertices.size() / 4;

        // Four vertices per quad: 8 vertices draw two quads, while 10 draw nothing and are
        // dropped.
        if (!quadVertices.isEmpty() && quadVertices.size() % 4 == 0) {
            // Any exception during setup, building or drawing is caught and dropped, so the reset
            // after the try still runs and the next begin does not throw.
            try {
                // Set up the render layer
                class_1921 renderLayer = class_1921.method_23583();
                // Quads use a different layer factory from the two line paths.
                class_289 tessellator = class_289.method_1348();
                class_287 builder = tessellator.method_1349();

                // Manually apply the render layer
                renderLayer.method_23516();

                // Make sure the shader is set for rendering
                RenderSystem.setShader(class_757::method_34540);

                // Begin quad rendering
                builder.method_1328(class_293.class_5596.field_27382, class_290.field_1576);

                // Add all vertices (in groups of 4 for quads)
                for (int i = 0; i < quadVertices.size(); i += 4) {
                    // Each run of four consecutive vertices forms one quad, emitted in the order
                    // the caller added them.
                    VertexData v1 = quadVertices.get(i);
                    VertexData v2 = quadVertices.get(i + 1);
                    VertexData v3 = quadVertices.get(i + 2);
                    VertexData v4 = quadVertices.get(i + 3);

                    builder.method_22912(v1.x, v1.y, v1.z).method_22915(v1.r, v1.g, v1.b, v1.a).method_1344();
                    builder.method_22912(v2.x, v2.y, v2.z).method_22915(v2.r, v2.g, v2.b, v2.a).method_1344();
                    builder.method_22912(v3.x, v3.y, v3.z).method_22915(v3.r, v3.g, v3.b, v3.a).method_1344();
                    builder.method_22912(v4.x, v4.y, v4.z).method_22915(v4.r, v4.g, v4.b, v4.a).method_1344();
                }

                // Draw and clean up
                tessellator.method_1350();
                renderLayer.method_23518();
            } catch (Exception e) {
                // Rendering errors are ignored
            }
        }

        // Reset even when the count was wrong or drawing failed.
        active = false;
        isQuads = false;
        quadVertices.clear();

        return this;
    }

    /**
     * No-op because each end method draws its batch at once.
     */
    @Override
    public void flush() {
        // Nothing to do here - each rendering path takes care of its own flushing
    }

    public void prepare() {
        // Nothing to do here - each rendering path handles its own preparation
    }

    // Set the camera position for this frame
    public void setCameraPosition(double x, double y, double z) {
        // Stores the camera position for the frame; vertex coordinates still go to the builder
        // exactly as given.
        this.cameraX = x;
        this.cameraY = y;
        this.cameraZ = z;
    }
}
