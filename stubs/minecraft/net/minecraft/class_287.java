// Stand-in for Minecraft 1.20.1's BufferBuilder (not the real game): counts the vertices of a batch.
package net.minecraft;

public class class_287 implements class_4588 {
    private boolean building;
    private int vertexCount;

    /** BufferBuilder.begin */
    public void method_1328(class_293.class_5596 drawMode, class_293 format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        building = true;
        vertexCount = 0;
    }

    @Override
    public class_4588 method_22912(double x, double y, double z) {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        // Coordinates are dropped; the game's BufferBuilder writes them into its buffer.
        return this;
    }

    @Override
    public class_4588 method_22915(float red, float green, float blue, float alpha) {
        return this;
    }

    @Override
    public void method_1344() {
        vertexCount++;
    }

    /** Ends the batch and gives its vertex count. */
    int end() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        return vertexCount;
    }
}
