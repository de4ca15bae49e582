// Stand-in for Fabric API (not the real library): what a world render event hands its listeners.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;

public interface WorldRenderContext {
    class_4184 camera();

    class_4587 matrixStack();

    float tickDelta();
}
