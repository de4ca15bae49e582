// Stand-in for Minecraft 1.20.1's VertexConsumer (not the real game).
package net.minecraft;

public interface class_4588 {
    /** VertexConsumer.vertex */
    class_4588 method_22912(double x, double y, double z);

    /** VertexConsumer.color */
    class_4588 method_22915(float red, float green, float blue, float alpha);

    /** VertexConsumer.next */
    void method_1344();
}
