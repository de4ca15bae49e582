package mc.ardacraft.ardaregions.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import mc.ardacraft.ardaregions.data.Region;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.joml.Matrix4f;

/**
 * Renders region polygons in the 3D world using Fabric's WorldRenderEvents API.
 */
public class RegionWorldRenderer {

    private final class_310 client;
    private final RegionVisibilityManager visibilityManager;
    private final RegionRenderSink renderSink;
    private final RegionRenderContext renderContext;
    private final Region3DRenderer region3DRenderer;

    public RegionWorldRenderer(class_310 client) {
        this.client = client;
        this.visibilityManager = new RegionVisibilityManager(client);
        this.renderSink = new BufferBuilderRegionRenderSink();
        this.renderContext = new RegionRenderContext(renderSink);
        this.region3DRenderer = new Region3DRenderer(renderContext);
    }

    public void register() {
        // Runs after translucent geometry, so region lines draw over water and glass instead of
        // being hidden by them.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(this::onRender);
    }

    public RegionVisibilityManager getVisibilityManager() {
        return visibilityManager;
    }

    private void onRender(WorldRenderContext context) {
        // Fast exit if rendering is disabled
        if (!visibilityManager.isVisible()) {
            return;
        }

        // Ensure player and world exist and get camera from context
        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        class_4184 camera = context.camera();
        if (camera == null) {
            return;
        }

        List<Region> visibleRegions = visibilityManager.getVisibleRegions();
        if (visibleRegions.isEmpty()) {
            return;
        }

        // The push is undone in finally, so a failure while rendering still restores the state
        // and pops the matrix stack.
        class_4587 modelViewStack = RenderSystem.getModelViewStack();
        modelViewStack.method_22903();
        try {
            // --- Setup GL State ---
            // Replace the model-view matrix with the context matrix
            Matrix4f contextMatrix = context.matrixStack().method_23760().method_23761();
            Matrix4f currentMatrix = modelViewStack.method_23760().method_23761();
            // Writes into the top entry of the stack that was just pushed; the pop below restores
            // the previous matrix.
            currentMatrix.set(contextMatrix);
            RenderSystem.applyModelViewMatrix();

            class_243 camPos = camera.method_19326();

            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            // A position-and-colour shader; the sink's vertices must supply position and colour.
            RenderSystem.setShader(class_757::method_34540);

            RenderSystem.lineWidth(RegionRenderStyle.getLineWidth());

            // Initialize the renderContext
            renderContext.init(camera, context.tickDelta());

            // Prepare sink if needed
            if (renderSink instanceof BufferBuilderRegionRenderSink) {
                BufferBuilderRegionRenderSink sink = (BufferBuilderRegionRenderSink) renderSink;
                sink.prepare(); // Prepare the BufferBuilder
                // The sink also gets the camera offset, on top of the subtraction
                // RegionRenderContext already does.
                sink.setCameraPosition(camPos.field_1352, camPos.field_1351, camPos.field_1350); // Set camera offset
            }

            // Calculate max render distance squared
            int renderDistanceChunks = client.field_1690.method_42503().method_41753();
            double renderDistanceBlocks = renderDistanceChunks * 16.0;
            // Squared so callers can compare with squared distances and skip the square root. For
            // example, 12 chunks gives 192 blocks, or 36864.
            double renderDistanceSquared = renderDistanceBlocks * renderDistanceBlocks;

            // Render regions
            for (Region region : visibleRegions) {
                region3DRenderer.renderRegion(region, camPos, renderDistanceSquared);
            }

            // Flush the sink
            renderContext.flush();
        } catch (Exception e) {
            System.err.println("[ArdaRegions] Error rendering regions: " + e.getMessage());
        } finally {
            // --- Restore GL state ---
            RenderSystem.enableDepthTest();
            // This assumes depth test, depth writes and culling were on before, not what they
            // actually were.
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            RenderSystem.enableCull();

            modelViewStack.method_22909();
            RenderSystem.applyModelViewMatrix();
        }
    }

}
