package mc.ardacraft.ardaregions.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;

import mc.ardacraft.ardaregions.api.event.ClientDiscoveryPopupEvent;
import mc.ardacraft.ardaregions.client.ClientRegionManager;
import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.math.PolygonUtils;

import net.minecraft.class_124;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Renders region-related HUD elements.
 */
public class RegionHUD {
    private final class_310 client;
    private final ClientRegionManager regionManager;
    private final class_2960 ARDAFONT = new class_2960("arda-regions", "ardafont");
    
    // Texture for "DISCOVERED" text image
    private static final class_2960 DISCOVERY_TEXT_TEXTURE = new class_2960("arda-regions", "textures/gui/discovery_text.png");

    /**
     * Assigned nowhere in this class; the discovery popup and the region hierarchy both draw with
     * getArdaTextRenderer() instead.
     */
    private class_327 ardaTextRenderer;
    
    // Cache for texture dimensions to avoid re-reading the file
    private int cachedTextureWidth = -1;
    /**
     * A value of -1 means the size has not been read yet. Both fields are set together, and only
     * after ImageIO decodes the image, so a failed read is tried again on the next frame.
     */
    private int cachedTextureHeight = -1;
    
    // Using the client's default text renderer
    private class_327 getArdaTextRenderer() {
        // The client already has a text renderer instance
        return client.field_1772;
    }
    
    public RegionHUD(class_310 client, ClientRegionManager regionManager) {
        this.client = client;
        this.regionManager = regionManager;
    }
    
    /**
     * Renders HUD elements.
     */
    public void render(class_332 drawContext, float tickDelta) {
        // Don't render if player is not in the world
        if (client.field_1724 == null) {
            return;
        }
        
        // Don't render if F1 mode is enabled
        if (client.field_1690.field_1842) {
            return;
        }
        
        // Render discovery notification
        renderDiscoveryNotification(drawContext);

        // Render current region hierarchy
        renderCurrentRegion(drawContext);
    }
    
    /**
     * Renders polygons for regions in the current world
     */
    private void renderRegionPolygons(class_332 drawContext, float tickDelta) {
        // Only render if player is in the world
        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        
        Collection<Region> regions = regionManager.getAllRegions();
        if (regions.isEmpty()) {
            return;
        }
        
        // Camera position and player block position are read once per pass and shared by every
        // polygon drawn below.
        class_243 cameraPos = client.field_1773.method_19418().method_19326();
        class_2338 playerPos = client.field_1724.method_24515();
        String currentWorld = client.field_1687.method_27983().method_29177().toString();
        
        // Set up rendering
        class_4587 matrices = drawContext.method_51448();
        // Pushed before the loop and popped after it, so any matrix change made while drawing
        // polygons stays inside this pass.
        matrices.method_22903();
        
        // Get the current world
        String normalizedCurrentWorld = PolygonUtils.normalizeWorldName(currentWorld);
        
        // Only render regions in the current world
        for (Region region : regions) {
            for (Polygon polygon : region.getPolygons()) {
                // Only render polygons in the current world
                String polygonWorld = PolygonUtils.normalizeWorldName(polygon.getWorld());
                // Both world names go through normalizeWorldName, so two spellings that normalize
                // to the same name still match.
                if (!polygonWorld.equals(normalizedCurrentWorld)) {
                    continue;
                }
                
                // Render the polygon
                renderPolygonInWorld(drawContext, polygon, cameraPos, playerPos);
            }
        }
        
        matrices.method_22909();
    }
    
    /**
     * Renders a single polygon in the world
     */
    private void renderPolygonInWorld(class_332 drawContext, Polygon polygon, class_243 cameraPos, class_2338 playerPos) {
        List<Point2D> vertices = polygon.getVertices();
        if (vertices.size() < 3) {
            return;
        }
        
        // Check if player is close enough to see the polygon (within 200 blocks)
        double minDist = Double.MAX_VALUE;
        for (Point2D vertex : vertices) {
            // Horizontal distance only: y is ignored, so a polygon far above or below the player
            // still counts as near.
            double dist = Math.sqrt(Math.pow(vertex.x - playerPos.method_10263(), 2) + 
                                    Math.pow(vertex.z - playerPos.method_10260(), 2));
            minDist = Math.min(minDist, dist);
        }
        
        // The cutoff uses the closest vertex, not the closest edge. A large polygon whose vertices
        // all lie over 200 blocks away is skipped even when the player stands inside it.
        if (minDist > 200) {
            return; // Too far away
        }
        

        // Project vertices to screen and check if any are visible
        int[] screenX = new int[vertices.size()];
        int[] screenY = new int[vertices.size()];
        boolean anyVisible = false;
        
        for (int i = 0; i < vertices.size(); i++) {
            Point2D vertex = vertices.get(i);
            
            // Project at Y level halfway between min and max to avoid boundary artifacts
            double y = (polygon.getMinY() + polygon.getMaxY()) / 2;
            class_243 worldPos = new class_243(vertex.x, y, vertex.z);
            
            // Convert world position to screen position
            class_243 relativePos = worldPos.method_1020(cameraPos);
            
            // Scale factor to make boxes more visible - adjust to change size of boxes
            double scale = 0.1;
            
            // Project to screen coordinates
            screenX[i] = (int)(client.method_22683().method_4486() / 2 + relativePos.field_1352 * scale);
            // A top-down map projection: world x goes to screen x and world z goes to screen y, at
            // 0.1 pixels per block from the screen centre. For example, a vertex 100 blocks east
            // of the camera lands 10 pixels right of centre.
            screenY[i] = (int)(client.method_22683().method_4502() / 2 + relativePos.field_1350 * scale); // Use z for y coordinate
            
            // A 50-pixel margin keeps a polygon that lies just off screen, so edges entering the
            // view from outside are still drawn.
            if (screenX[i] >= -50 && screenX[i] <= client.method_22683().method_4486() + 50 &&
                screenY[i] >= -50 && screenY[i] <= client.method_22683().method_4502() + 50) {
                anyVisible = true;
            }
        }
        
        // Skip if not visible
        if (!anyVisible) {
            return;
        }
        
        // Draw the polygon outline
        int outlineColor = 0x80FF0000; // Semi-transparent red
        
        // Draw the outline
        for (int i = 0; i < vertices.size(); i++) {
            // The modulo joins the last vertex back to the first, which closes the outline.
            int next = (i + 1) % vertices.size();
            drawLine(drawContext, screenX[i], screenY[i], screenX[next], screenY[next], outlineColor);
        }

    }
    
    /**
     * Draws a line between two points on screen
     */
    private void drawLine(class_332 context, int x1, int y1, int x2, int y2, int color) {
        // Use Bresenham's line algorithm to draw
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        // Bresenham error term. Each step moves along x, y or both, depending on the sign of 2*err
        // compared with dy and dx, and this works in all eight directions.
        int err = dx - dy;
        
        int x = x1;
        int y = y1;
        
        while (true) {
            // Draw a pixel (actually a small square)
            for (int dx2 = -1; dx2 <= 1; dx2++) {
                for (int dy2 = -1; dy2 <= 1; dy2++) {
                    // Each point is drawn as a 3x3 block, clipped to the window, so points near
                    // the edge are only partly drawn.
                    if (x + dx2 >= 0 && x + dx2 < client.method_22683().method_4486() && 
                        y + dy2 >= 0 && y + dy2 < client.method_22683().method_4502()) {
                        context.method_25294(x + dx2, y + dy2, x + dx2 + 1, y + dy2 + 1, color);
                    }
                }
            }
            
            // Checked after drawing, so the end point itself is drawn. Equal start and end points
            // draw a single block.
            if (x == x2 && y == y2) break;
            
            int e2 = 2 * err;
            if (e2 > -dy) {
                err -= dy;
                x += sx;
            }
            if (e2 < dx) {
                err += dx;
                y += sy;
            }
        }
    }
    
    /**
     * Renders the discovery notification.
     */
    private void renderDiscoveryNotification(class_332 drawContext) {
        
        // Get the current notification from the ClientRegionManager
        ClientRegionManager.DiscoveryNotification notification = regionManager.getCurrentNotification();
        if (notification == null) {
            return;
        }
        
        class_327 font = getArdaTextRenderer();
        int screenWidth = client.method_22683().method_4486();
        int screenHeight = client.method_22683().method_4502();
        double guiScale = client.method_22683().method_4495();
        
        // Calculate position - centered horizontally, upper quarter vertically
        int centerY = screenHeight / 4;
        
        // Calculate alpha based on notification state for fade effect
        float alpha = notification.getAlpha();
        
        // Make sure alpha is valid
        alpha = Math.max(0.0f, Math.min(1.0f, alpha));
        
        // Skip rendering completely transparent notifications
        if (alpha < 0.01f) {
            // Returning here also skips the popup event, so listeners are never called while the
            // popup is effectively invisible.
            return;
        }
        
        // Fire event for ClientDiscoveryPopupEvent listeners
        ClientDiscoveryPopupEvent.EVENT.invoker().onDiscoveryPopupVisible(
                notification.regionId, 
                notification.regionName, 
                notification.description, 
                alpha);

        // Convert alpha to integer between 0-255
        int alphaInt = Math.round(alpha * 255);
        
        // Calculate dimensions for the discovery image
        // Create a text component to measure its width
        class_2561 discoveredText = class_2561.method_43470("DISCOVERED").method_27695(class_124.field_1067, class_124.field_1065);
        
        // Measure the original text width (at scale 1.0)
        int originalTextWidth = font.method_27525(discoveredText);
        
        // Scale the image width relative to the original text width
        // Keep the height proportional to maintain aspect ratio
        float imageScale = 0.6f;
        // The image width comes from the width of the bold, gold "DISCOVERED" text at 0.6x. For
        // example, 60 pixels of text gives a 36-pixel base width.
        float baseImageWidth = originalTextWidth * imageScale;

        // Adjust for GUI scale to ensure consistent size across different scale settings
        int discoveryImageWidth = (int)(baseImageWidth * guiScale);
        
        // Use cached texture dimensions if available, otherwise read from file
        int textureWidth = 256;  // Default fallback
        // Used until a real read succeeds. These give a 4:1 aspect ratio.
        int textureHeight = 64;  // Default fallback
        
        if (cachedTextureWidth > 0 && cachedTextureHeight > 0) {
            // Use cached dimensions
            textureWidth = cachedTextureWidth;
            textureHeight = cachedTextureHeight;
        } else {
            // Read texture file to get dimensions
            try {
                class_3300 resourceManager = this.client.method_1478();
                // An empty Optional, or an image ImageIO cannot decode, leaves the fallback size
                // in place and nothing is cached.
                Optional<class_3298> resourceOpt = resourceManager.method_14486(DISCOVERY_TEXT_TEXTURE);
                
                if (resourceOpt.isPresent()) {
                    class_3298 resource = resourceOpt.get();
                    try (InputStream inputStream = resource.method_14482()) {
                        BufferedImage bufferedImage = ImageIO.read(inputStream);
                        if (bufferedImage != null) {
                            textureWidth = bufferedImage.getWidth();
                            textureHeight = bufferedImage.getHeight();
                            cachedTextureWidth = textureWidth;
                            cachedTextureHeight = textureHeight;
                        }
                    }
                }
            } catch (Exception e) {
                // If reading fails, use default values
            }
        }
        
        // Calculate scaling to fit image to target width, maintaining aspect ratio
        double textureAspectRatio = (double)textureWidth / textureHeight;
        // Height follows the texture aspect ratio. For example, a 256x64 texture at a width of 144
        // gives a height of 36.
        int discoveryImageHeight = (int)(discoveryImageWidth / textureAspectRatio);
        
        // Calculate positions with static spacing
        int spacingAfterImage = 8;   // Space between image and region name
        int spacingAfterName = 15;    // Space between region name and description
        
        // Place the image above the region name
        int discoveryY = centerY - spacingAfterImage - discoveryImageHeight / 2;
        
        // Render the discovery text image
        drawContext.method_51448().method_22903();
        // Move to center position (images center around their origin)
        drawContext.method_51448().method_22904(screenWidth / 2.0, discoveryY, 0);
        // Enable blending for transparent image
        RenderSystem.enableBlend();
        // The shader colour's alpha fades the image only if blending is on.
        RenderSystem.defaultBlendFunc();
        // Set color with alpha for fade effect
        drawContext.method_51422(1.0f, 1.0f, 1.0f, alpha);
        // Draw the image scaled to match text width
        // Calculate offset to center the image: subtract half the width and height
        drawContext.method_25290(
            DISCOVERY_TEXT_TEXTURE,
            -discoveryImageWidth / 2,  // x offset for centering
            -discoveryImageHeight / 2, // y offset for centering
            0,                          // textureX in source image
            0,                          // textureY in source image
            discoveryImageWidth,        // display width
            discoveryImageHeight,       // display height
            discoveryImageWidth,        // texture width
            discoveryImageHeight        // texture height
        );
        // Reset shader color
        drawContext.method_51422(1.0f, 1.0f, 1.0f, 1.0f);
        // The shader colour is reset above before the pop, so later HUD drawing is not tinted with
        // the fade alpha.
        drawContext.method_51448().method_22909();
        
        // Render region name
        class_2561 regionNameText = class_2561.method_43470(notification.regionName).method_27692(class_124.field_1065);
        int nameWidth = font.method_27525(regionNameText);
        // The region name's top edge sits at one quarter of the screen height. The image is
        // centred above it, and the description sits 15 pixels below it.
        int nameY = centerY; // Centered vertically
        float textScale = 1.25f;
        drawContext.method_51448().method_22903();
        drawContext.method_51448().method_22904(screenWidth / 2.0, nameY, 0);
        // The scale is applied after the translate, so the text grows around the centre point.
        // Centring still uses the unscaled width, because the offset is scaled along with the
        // text.
        drawContext.method_51448().method_22905(textScale, textScale, 1.0f); // Use set scale
        // The alpha goes into the top byte of an ARGB colour. For example, alpha 0.5 rounds to
        // 128, which gives 0x80FFA500.
        int color = (alphaInt << 24) | 0xFFA500; // Orange with alpha
        drawContext.method_51439(font, regionNameText, -nameWidth / 2, 0, color, true);
        drawContext.method_51448().method_22909();
        
        // Render description if available
        if (!notification.description.isEmpty()) {
            class_2561 descriptionText = class_2561.method_43470(notification.description).method_27692(class_124.field_1080);
            int descWidth = font.method_27525(descriptionText);
            int descY = centerY + spacingAfterName;
            float descTextScale = 1.1f;
            drawContext.method_51448().method_22903();
            drawContext.method_51448().method_22904(screenWidth / 2.0, descY, 0);
            drawContext.method_51448().method_22905(descTextScale, descTextScale, 1.0f); // Use set scale
            // The colour variable is reused from the name line; only the RGB part changes.
            color = (alphaInt << 24) | 0xAAAAAA; // Light gray with alpha
            drawContext.method_51439(font, descriptionText, -descWidth / 2, 0, color, true);
            drawContext.method_51448().method_22909();
        }
        
    }

    private void renderCurrentRegion(class_332 drawContext) {
        List<Region> chain = regionManager.getCurrentRegionChain();
        if (chain.isEmpty()) {
            return;
        }
        class_327 font = getArdaTextRenderer();
        int x = 5; // Top-left corner
        int y = 5;
        // Shows the last three entries of the chain at most. With a chain of five, index 2 onward
        // is shown.
        int startIndex = Math.max(0, chain.size() - 3); // At most the last three regions of the chain
        List<Region> smallestRegions = chain.subList(startIndex, chain.size());

        // Build the hierarchy string
        StringBuilder hierarchyBuilder = new StringBuilder();
        // Walks backward, so the last chain entry is listed first and the others follow after it,
        // separated by commas.
        for (int i = smallestRegions.size() - 1; i >= 0; i--) {
            Region region = smallestRegions.get(i);
            if (i < smallestRegions.size() - 1) {
                hierarchyBuilder.append(class_124.field_1068.toString()).append(", ");
            }
            hierarchyBuilder.append(class_124.field_1068.toString()).append(region.getName());
        }
        class_2561 hierarchyText = class_2561.method_43470(hierarchyBuilder.toString());
        drawContext.method_51439(font, hierarchyText, x, y, 0xFFFFFF, true);
    }
}
