package mc.ardacraft.ardaregions.client.screen.renderer;

import mc.ardacraft.ardaregions.client.cache.ClientTileCache;
import mc.ardacraft.ardaregions.client.screen.util.MapCoordinateUtils;
import mc.ardacraft.ardaregions.client.ui.RegionsUiTheme;
import mc.ardacraft.ardaregions.util.TileCoord;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Renders the map elements (sidebar seams, background, tiles, coordinate display, player position).
 * Uses ClientTileCache for tile textures.
 */
public class MapRenderer {
    private static final int TILE_SIZE_PIXELS = 256;
    public static final int MAP_BORDER_SIZE = 3;

    private final ClientTileCache tileCache;
    private final class_327 textRenderer;
    private final int screenHeight;

    public MapRenderer(ClientTileCache tileCache, class_327 textRenderer, int screenHeight) {
        this.tileCache = tileCache;
        this.textRenderer = textRenderer;
        this.screenHeight = screenHeight;
    }

    /**
     * Draws the seams at the left and right edges of the map area.
     *
     * @param screenWidth Full screen width
     * @param leftMargin Width reserved left of the map
     * @param rightMargin Width reserved right of the map
     */
    public void renderSidebars(class_332 context, int screenWidth, int leftMargin, int rightMargin) {
        // Nothing is drawn when the margins leave no room for a map.
        if (screenWidth <= leftMargin + rightMargin) {
            return;
        }
        int mapRight = screenWidth - rightMargin;
        RegionsUiTheme.drawMapSeamLeftOfMap(context, leftMargin, 0, screenHeight);
        // The same left-of-map seam is drawn at the map's right edge as well.
        RegionsUiTheme.drawMapSeamLeftOfMap(context, mapRight, 0, screenHeight);
    }

    public void renderNoTilesWarning(class_332 context, int screenWidth, int ticksSinceInit, boolean tilesAvailable, boolean hasShownWarning,
                                     boolean expectBlueMapTiles) {
        // No warning overlay is drawn.
    }

    public void renderMapBackground(class_332 context, int mapX, int mapY, int mapWidth, int mapHeight) {
        int mapRight = mapX + mapWidth;
        int mapBottom = mapY + mapHeight;
        context.method_25294(mapX, mapY, mapRight, mapBottom, RegionsUiTheme.MAP_VIEWPORT_FILL);
        // Minecraft-style outer frame
        int borderOuter = RegionsUiTheme.MAP_FRAME_OUTER;
        int outerLeft = mapX - MAP_BORDER_SIZE;
        int outerTop = mapY - MAP_BORDER_SIZE;
        int outerRight = mapRight + MAP_BORDER_SIZE;
        int outerBottom = mapBottom + MAP_BORDER_SIZE;
        // The outer frame is four bars MAP_BORDER_SIZE thick placed just outside the map
        // rectangle.
        context.method_25294(outerLeft, outerTop, outerRight, outerTop + MAP_BORDER_SIZE, borderOuter);
        context.method_25294(outerLeft, mapBottom, outerRight, outerBottom, borderOuter);
        context.method_25294(outerLeft, outerTop, outerLeft + MAP_BORDER_SIZE, outerBottom, borderOuter);
        context.method_25294(mapRight, outerTop, outerRight, outerBottom, borderOuter);
        // Inner frame (highlight on top/left, shadow on bottom/right)
        int borderHighlight = RegionsUiTheme.MAP_FRAME_HIGHLIGHT;
        int borderShadow = RegionsUiTheme.MAP_FRAME_SHADOW;
        int b = MAP_BORDER_SIZE;
        // The inner bevel is one pixel inside the outer frame's outer edge; lighter on top and
        // left, darker on bottom and right.
        context.method_25294(mapX - b + 1, mapY - b + 1, mapRight + b - 1, mapY - b + 2, borderHighlight);
        context.method_25294(mapX - b + 1, mapY - b + 1, mapX - b + 2, mapBottom + b - 1, borderHighlight);
        context.method_25294(mapX - b + 1, mapBottom + b - 1, mapRight + b - 1, mapBottom + b, borderShadow);
        context.method_25294(mapRight + b - 1, mapY - b + 1, mapRight + b, mapBottom + b - 1, borderShadow);
    }

    /**
     * Renders the cached map tiles visible in the map area, clipped to it.
     */
    public void renderTiles(class_332 context, int mapX, int mapY, int mapWidth, int mapHeight,
                            double centerX, double centerZ, int zoomLevel, double zoomScale) {
        // The scissor call takes top-left GUI coordinates, like the map area.
        context.method_44379(mapX, mapY, mapX + mapWidth, mapY + mapHeight);
        try {
            double pixelsPerBlock = MapCoordinateUtils.calculatePixelsPerBlock(zoomLevel, zoomScale);
            // Tile size in screen pixels follows zoomScale; e.g. scale 1.5 gives 384-pixel tiles.
            int tileSizePixels = (int) (TILE_SIZE_PIXELS * zoomScale);
            // Twelve extra tiles per axis give a margin around the visible area, half before and
            // half after the centre tile.
            int tilesX = (int) Math.ceil((double) mapWidth / tileSizePixels) + 12;
            int tilesZ = (int) Math.ceil((double) mapHeight / tileSizePixels) + 12;
            int centerTileX = MapCoordinateUtils.worldToTileX(centerX, zoomLevel);
            int centerTileZ = MapCoordinateUtils.worldToTileZ(centerZ, zoomLevel);
            int startTileX = centerTileX - tilesX / 2;
            int startTileZ = centerTileZ - tilesZ / 2;
            for (int tx = 0; tx < tilesX; tx++) {
                for (int tz = 0; tz < tilesZ; tz++) {
                    int tileX = startTileX + tx;
                    int tileZ = startTileZ + tz;
                    TileCoord coord = new TileCoord(tileX, tileZ, zoomLevel);
                    // Tiles not yet in the cache return null and are skipped, leaving the
                    // background visible.
                    class_2960 texture = tileCache.getTexture(coord);
                    if (texture != null) {
                        double worldX = MapCoordinateUtils.tileXToWorldX(tileX, zoomLevel);
                        double worldZ = MapCoordinateUtils.tileZToWorldZ(tileZ, zoomLevel);
                        double worldOffsetX = worldX - centerX;
                        double worldOffsetZ = worldZ - centerZ;
                        int screenX = (int) (mapX + mapWidth / 2.0 + worldOffsetX * pixelsPerBlock);
                        int screenZ = (int) (mapY + mapHeight / 2.0 + worldOffsetZ * pixelsPerBlock);
                        if (screenX + tileSizePixels > mapX && screenX < mapX + mapWidth
                                && screenZ + tileSizePixels > mapY && screenZ < mapY + mapHeight) {
                            // Clipping is done in texture coordinates as well as by the scissor,
                            // so only the part inside the map is sampled.
                            int clipX = 0, clipY = 0;
                            int clipWidth = tileSizePixels, clipHeight = tileSizePixels;
                            int renderX = screenX, renderZ = screenZ;
                            // A tile overhanging the left or top edge starts its source region at
                            // the overhang and is drawn at the map edge.
                            if (screenX < mapX) {
                                clipX = mapX - screenX;
                                clipWidth = tileSizePixels - clipX;
                                renderX = mapX;
                            }
                            if (screenZ < mapY) {
                                clipY = mapY - screenZ;
                                clipHeight = tileSizePixels - clipY;
                                renderZ = mapY;
                            }
                            // The right and bottom overhang is trimmed after the left and top
                            // shift so the width uses the moved position.
                            if (renderX + clipWidth > mapX + mapWidth) {
                                clipWidth = (mapX + mapWidth) - renderX;
                            }
                            if (renderZ + clipHeight > mapY + mapHeight) {
                                clipHeight = (mapY + mapHeight) - renderZ;
                            }
                            context.method_25290(texture, renderX, renderZ,
                                clipX, clipY, clipWidth, clipHeight,
                                tileSizePixels, tileSizePixels);
                        }
                    }
                }
            }
        } finally {
            context.method_44380();
        }
    }

    public void renderCoordinateDisplay(class_332 context, int mapX, int mapY, int mapWidth, int mapHeight,
                                       double mouseWorldX, double mouseWorldZ) {
        String coordText = String.format("X: %.1f, Z: %.1f", mouseWorldX, mouseWorldZ);
        int margin = 5;
        int x = mapX + margin;
        int y = mapY + mapHeight - 15;

        int pad = 2;
        int textWidth = textRenderer.method_1727(coordText);
        int textDrawX = x;
        float iconScale = 0.55f;
        int itemSlot = 0;
        // The compass icon is only shown when the map is at least 48 pixels tall.
        if (mapHeight >= 48) {
            // Reserve room for the compass icon before the label
            int iconSize = (int) (16.0f * iconScale);
            itemSlot = iconSize + 3;
            textDrawX = x + itemSlot;
        }
        int boxL = x - pad;
        int boxR = textDrawX + textWidth + pad;

        context.method_25294(boxL, y - pad, boxR, y + 10, RegionsUiTheme.COORD_HUD_BACKGROUND);
        
        if (itemSlot > 0) {
            // Draw a compass item
            context.method_51448().method_22903();
            // Position at top-left of the coordinate display box with small padding
            float iconX = x;
            float iconY = y - 1;
            // A Z offset of 200 draws the item in front of the box filled underneath it.
            context.method_51448().method_46416(iconX, iconY, 200);
            context.method_51448().method_22905(iconScale, iconScale, 1.0f);
            // Draw item at 0,0 in the scaled coordinate space
            context.method_51427(new class_1799(class_1802.field_8204), 0, 0);
            context.method_51448().method_22909();
        }
        
        context.method_27535(textRenderer, class_2561.method_43470(coordText), textDrawX, y, 0xFFECE8E0);
    }

    /**
     * Renders a square dot for the player's current position on the map, with a light outline.
     * The dot is clipped to the map area and drawn one pixel larger when the mouse is hovering.
     * 
     * @param context Drawing context
     * @param mapX Map area X
     * @param mapY Map area Y
     * @param mapWidth Map area width
     * @param mapHeight Map area height
     * @param centerX Map center X coordinate
     * @param centerZ Map center Z coordinate
     * @param zoomLevel Current zoom level
     * @param zoomScale Current zoom scale
     * @param playerX Player's X coordinate
     * @param playerZ Player's Z coordinate
     * @param mouseX Mouse X coordinate
     * @param mouseY Mouse Y coordinate
     * @return true if the mouse is hovering over the player dot, false otherwise
     */
    public boolean renderPlayerPosition(class_332 context, int mapX, int mapY, int mapWidth, int mapHeight,
                                       double centerX, double centerZ, int zoomLevel, double zoomScale,
                                       double playerX, double playerZ, double mouseX, double mouseY) {
        // Clip to map area
        context.method_44379(mapX, mapY, mapX + mapWidth, mapY + mapHeight);
        try {
            double pixelsPerBlock = MapCoordinateUtils.calculatePixelsPerBlock(zoomLevel, zoomScale);
            
            // Convert player's world coordinates to screen coordinates
            double mapCenterScreenX = mapX + mapWidth / 2.0;
            double mapCenterScreenZ = mapY + mapHeight / 2.0;
            double worldOffsetX = playerX - centerX;
            double worldOffsetZ = playerZ - centerZ;
            double screenX = mapCenterScreenX + worldOffsetX * pixelsPerBlock;
            double screenZ = mapCenterScreenZ + worldOffsetZ * pixelsPerBlock;
            
            // Player dot appearance
            int dotSize = 4;
            int dotHitRadius = 8; // Hit detection radius for mouse hover (in pixels)
            
            // Check if dot is within the map area (plus hit radius)
            if (screenX < mapX - dotHitRadius || screenX > mapX + mapWidth + dotHitRadius ||
                screenZ < mapY - dotHitRadius || screenZ > mapY + mapHeight + dotHitRadius) {
                return false; // Player position is outside map view
            }
            
            // Check if mouse is hovering over the player dot (using radius for easier hovering)
            double dx = mouseX - screenX;
            double dy = mouseY - screenZ;
            double distance = Math.sqrt(dx * dx + dy * dy);
            // Hovering uses a circular 8-pixel radius around the dot centre, not the drawn square.
            boolean isHovering = distance <= dotHitRadius;
            
            int dotColor = RegionsUiTheme.PLAYER_MARKER_CORE; // Red
            // dotX and dotZ are not used; drawing goes through drawDotX and drawDotZ.
            int dotX = (int) Math.round(screenX) - dotSize;
            int dotZ = (int) Math.round(screenZ) - dotSize;
            int drawSize = isHovering ? dotSize + 1 : dotSize; // Slightly larger when hovering for visual feedback
            int drawDotX = (int) Math.round(screenX) - drawSize;
            int drawDotZ = (int) Math.round(screenZ) - drawSize;
            
            // Draw light outline
            context.method_25294(drawDotX - 1, drawDotZ - 1, drawDotX + drawSize * 2 + 2, drawDotZ + drawSize * 2 + 2, RegionsUiTheme.PLAYER_MARKER_HALO);
            
            // Draw the dot as a filled square
            context.method_25294(drawDotX, drawDotZ, drawDotX + drawSize * 2 + 1, drawDotZ + drawSize * 2 + 1, dotColor);
            
            return isHovering;
        } finally {
            context.method_44380();
        }
    }
}
