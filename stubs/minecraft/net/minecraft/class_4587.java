// Stand-in for Minecraft 1.20.1's MatrixStack (not the real game): a stack of transforms.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new class_4665(new Matrix4f()));
    }

    /** MatrixStack.push */
    public void method_22903() {
        stack.push(new class_4665(new Matrix4f(stack.peek().positionMatrix)));
    }

    /** MatrixStack.pop */
    public void method_22909() {
        stack.pop();
    }

    /** MatrixStack.translate */
    public void method_46416(float x, float y, float z) {
        stack.peek().positionMatrix.translate(x, y, z);
    }

    /** MatrixStack.translate */
    public void method_22904(double x, double y, double z) {
        method_46416((float) x, (float) y, (float) z);
    }

    /** MatrixStack.scale */
    public void method_22905(float x, float y, float z) {
        // Only the position matrix is scaled here; Minecraft's MatrixStack also adjusts each
        // entry's normal matrix, which the entries of this stub do not have.
        stack.peek().positionMatrix.scale(x, y, z);
    }

    /** MatrixStack.peek */
    public class_4665 method_23760() {
        return stack.peek();
    }

    /** MatrixStack.Entry */
    public static final class class_4665 {
        private final Matrix4f positionMatrix;

        class_4665(Matrix4f positionMatrix) {
            this.positionMatrix = positionMatrix;
        }

        /** MatrixStack.Entry.getPositionMatrix */
        public Matrix4f method_23761() {
            return positionMatrix;
        }
    }
}
