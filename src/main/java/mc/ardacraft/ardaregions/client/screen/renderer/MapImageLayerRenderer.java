/*
 * Draws one configured image layer onto the map viewport and reports where any layer sits in world
 * coordinates. Each render looks the layer up through the config supplier, then
 * ensureTextureForLayer loads the image once per index and layer into a registered texture,
 * caching its pixel size and derived world height in fields shared with the query methods. A
 * layer's worldX and worldZ give its top-left corner, worldSize its extent along X, and its extent
 * along Z follows from the image's aspect ratio. reloadTexture frees the texture and clears that
 * state so the next render loads it again.
 */
package mc.ardacraft.ardaregions.client.screen.renderer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import mc.ardacraft.ardaregions.client.screen.util.MapCoordinateUtils;
import mc.ardacraft.ardaregions.config.MapImageLayer;
import mc.ardacraft.ardaregions.config.MapLayersConfig;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Renders a single active static map image layer. Each layer's worldX, worldZ and worldSize define
 * where it fits; aspect ratio is preserved using the source image dimensions.
 */
public class MapImageLayerRenderer {

    /** Maximum texture dimension; larger source images are scaled down before upload. */
    private static final int MAX_TEXTURE_SIZE = 16384;

    /**
     * Called on every lookup rather than stored once, so a replaced config object is seen on the
     * next render or query.
     */
    private final Supplier<MapLayersConfig> layersConfigSupplier;
    /**
     * Integer.MIN_VALUE matches no index that render lets through, since negative indexes return
     * early, so the first render always loads.
     */
    private int loadedLayerIndex = Integer.MIN_VALUE;
    /**
     * Stays null when nothing is loaded or the load failed; render draws nothing in that case.
     */
    private class_2960 cachedTexture;
    private int imageWidth;
    private int imageHeight;
    /**
     * World height in blocks along Z, computed as worldSize times height over width of the
     * uploaded image.
     */
    private double worldHeight;
    /**
     * Kept for the equals check, so an edited layer at the same index triggers a reload.
     */
    private MapImageLayer loadedLayer;

    public MapImageLayerRenderer(Supplier<MapLayersConfig> layersConfigSupplier) {
        this.layersConfigSupplier = layersConfigSupplier;
    }

    private MapLayersConfig layersConfig() {
        return layersConfigSupplier.get();
    }

    /**
     * Renders the active image layer, clipped to the map area.
     *
     * @param activeImageLayerIndex index of the layer to show, or {@code < 0} for none
     */
    public void render(class_332 context, int mapX, int mapY, int mapWidth, int mapHeight,
                      double centerX, double centerZ, int zoomLevel, double zoomScale, int screenHeight,
                      int activeImageLayerIndex) {
        if (activeImageLayerIndex < 0) {
            return;
        }
        MapImageLayer layer = layersConfig().getLayer(activeImageLayerIndex);
        if (layer == null) {
            return;
        }
        // If loading failed, the index and layer are still recorded, so the file is not read again
        // each frame until the layer changes or reloadTexture runs.
        ensureTextureForLayer(layer, activeImageLayerIndex);
        if (cachedTexture == null) {
            return;
        }

        // The scissor call takes top-left GUI coordinates, like the map area; it must be undone
        // by the matching call in the finally block.
        context.method_44379(mapX, mapY, mapX + mapWidth, mapY + mapHeight);
        try {
            double pixelsPerBlock = MapCoordinateUtils.calculatePixelsPerBlock(zoomLevel, zoomScale);

            // Screen size is world size times pixels per block; for example, 1000 blocks at 0.5
            // gives 500 pixels.
            double overlayScreenWidth = layer.getWorldSize() * pixelsPerBlock;
            double overlayScreenHeight = worldHeight * pixelsPerBlock;

            double overlayWorldX = layer.getWorldX();
            double overlayWorldZ = layer.getWorldZ();

            double worldOffsetX = overlayWorldX - centerX;
            double worldOffsetZ = overlayWorldZ - centerZ;
            // The layer's corner is offset from the viewport centre by its world distance from the
            // map centre; with mapX 10, mapWidth 400, worldX -500, centerX 0 and 0.5 pixels per
            // block, this gives 10 + 200 - 250 = -40.
            int overlayScreenX = (int) (mapX + mapWidth / 2.0 + worldOffsetX * pixelsPerBlock);
            int overlayScreenY = (int) (mapY + mapHeight / 2.0 + worldOffsetZ * pixelsPerBlock);
            int overlayScreenWidthInt = (int) overlayScreenWidth;
            int overlayScreenHeightInt = (int) overlayScreenHeight;
            // Skips a layer lying wholly outside the viewport; the outer finally still runs the
            // matching call for the one before the try.
            if (overlayScreenX + overlayScreenWidthInt <= mapX || overlayScreenX >= mapX + mapWidth ||
                overlayScreenY + overlayScreenHeightInt <= mapY || overlayScreenY >= mapY + mapHeight) {
                return;
            }

            // The image is drawn at its own pixel size and scaled here; a 500-pixel-wide overlay
            // from a 2000-pixel image gives 0.25. A size that truncates to zero or less falls back
            // to 1.
            float scaleX = (overlayScreenWidthInt <= 0) ? 1f : (float) overlayScreenWidthInt / imageWidth;
            float scaleY = (overlayScreenHeightInt <= 0) ? 1f : (float) overlayScreenHeightInt / imageHeight;
            class_4587 matrices = context.method_51448();
            // Pushed here and popped in the finally, so the translate and scale never leak into
            // later drawing.
            matrices.method_22903();
            try {
                matrices.method_46416(overlayScreenX, overlayScreenY, 0f);
                matrices.method_22905(scaleX, scaleY, 1f);
                context.method_25290(cachedTexture, 0, 0, 0f, 0f,
                    imageWidth, imageHeight, imageWidth, imageHeight);
            } finally {
                matrices.method_22909();
            }
        } finally {
            // Always disable scissor, even if an exception occurs
            context.method_44380();
        }
    }

    private void ensureTextureForLayer(MapImageLayer layer, int index) {
        // Relies on MapImageLayer.equals to detect changed settings at the same index.
        if (loadedLayerIndex == index && loadedLayer != null && loadedLayer.equals(layer)) {
            return;
        }
        // Frees the previous texture before this layer's state is recorded.
        reloadTexture();
        // Must be set before loadTexture, which builds the texture id from this field.
        loadedLayerIndex = index;
        loadedLayer = layer;
        loadTexture(layer);
    }

    private void loadTexture(MapImageLayer layer) {
        File imageFile = layer.resolveImageFile(layersConfig().getConfigDirectory());
        // A missing or unreadable file leaves cachedTexture null, so nothing is drawn.
        if (imageFile == null || !imageFile.exists() || !imageFile.canRead()) {
            return;
        }
        try {
            BufferedImage bufferedImage;
            try (FileInputStream fis = new FileInputStream(imageFile)) {
                bufferedImage = ImageIO.read(fis);
            }
            // ImageIO.read returns null when no installed reader handles the format.
            if (bufferedImage == null) {
                return;
            }
            // Normalises any other pixel type by drawing it onto a new ARGB image of the same
            // size.
            if (bufferedImage.getType() != BufferedImage.TYPE_INT_ARGB) {
                BufferedImage converted = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
                converted.getGraphics().drawImage(bufferedImage, 0, 0, null);
                bufferedImage = converted;
            }

            // Scale down images larger than MAX_TEXTURE_SIZE before upload
            int srcWidth = bufferedImage.getWidth();
            int srcHeight = bufferedImage.getHeight();
            int maxSrcDim = Math.max(srcWidth, srcHeight);
            if (maxSrcDim > MAX_TEXTURE_SIZE) {
                // Shrinks so the longer side is exactly the limit; a 20000 by 10000 image scales
                // by 0.8192 to 16384 by 8192.
                double scale = (double) MAX_TEXTURE_SIZE / maxSrcDim;
                int targetWidth = Math.max(1, (int) Math.round(srcWidth * scale));
                int targetHeight = Math.max(1, (int) Math.round(srcHeight * scale));
                BufferedImage scaled = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = scaled.createGraphics();
                try {
                    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2d.drawImage(bufferedImage, 0, 0, targetWidth, targetHeight, null);
                } finally {
                    g2d.dispose();
                }
                bufferedImage = scaled;
            }
            imageWidth = bufferedImage.getWidth();
            imageHeight = bufferedImage.getHeight();
            // Taken after any downscale, which keeps the ratio up to rounding; a 2000 by 1000
            // image with worldSize 1000 gives worldHeight 500.
            double aspectRatio = (double) imageHeight / imageWidth;
            worldHeight = layer.getWorldSize() * aspectRatio;

            class_1011 nativeImage = new class_1011(class_1011.class_1012.field_4997, imageWidth, imageHeight, false);
            for (int y = 0; y < imageHeight; y++) {
                for (int x = 0; x < imageWidth; x++) {
                    int argb = bufferedImage.getRGB(x, y);
                    int a = (argb >>> 24) & 0xFF;
                    int r = (argb >>> 16) & 0xFF;
                    int g = (argb >>> 8) & 0xFF;
                    int b = argb & 0xFF;
                    // Swaps red and blue so each pixel is stored as alpha, blue, green, red.
                    int abgr = (a << 24) | (b << 16) | (g << 8) | r;
                    nativeImage.method_4305(x, y, abgr);
                }
            }
            class_310 client = class_310.method_1551();
            // Texture id per active layer index
            String texPath = "map_layer_" + Math.max(0, loadedLayerIndex);
            class_2960 id = new class_2960("ardaregions", texPath);
            class_1043 texture = new class_1043(nativeImage);
            client.method_1531().method_4616(id, texture);
            cachedTexture = id;
        } catch (IOException e) {
            // Image load failed; skip rendering this layer
        } catch (Exception e) {
            // Any other failure while building the texture; skip rendering this layer
        }
    }

    /**
     * Uses the cached height only for the currently loaded layer; otherwise it decodes the file
     * just to read its dimensions.
     */
    private double getWorldHeight(MapImageLayer layer) {
        if (worldHeight > 0 && loadedLayer != null && loadedLayer.equals(layer)) {
            return worldHeight;
        }
        File imageFile = layer.resolveImageFile(layersConfig().getConfigDirectory());
        if (imageFile != null && imageFile.exists()) {
            try {
                BufferedImage img = ImageIO.read(imageFile);
                if (img != null) {
                    double aspectRatio = (double) img.getHeight() / img.getWidth();
                    return layer.getWorldSize() * aspectRatio;
                }
            } catch (IOException e) {
                // Fall through to the default aspect ratio below
            }
        }
        // Used when the file is absent, unreadable as an image, or fails with an IOException.
        return layer.getWorldSize() * 0.8;
    }

    /**
     * Returns the world coordinates of the center of the given layer's image.
     *
     * @param layerIndex Layer index
     * @return Array with [centerX, centerZ] in world coordinates, or null if layer not found
     */
    public double[] getLayerCenter(int layerIndex) {
        if (layerIndex < 0) {
            return null;
        }
        MapImageLayer layer = layersConfig().getLayer(layerIndex);
        if (layer == null) {
            return null;
        }

        // May read the image file if this layer is not the one currently loaded.
        double h = getWorldHeight(layer);
        // Center is at layer position + half of width and half of height
        double centerX = layer.getWorldX() + layer.getWorldSize() / 2.0;
        // For worldZ 100 and height 500, the centre Z is 350.
        double centerZ = layer.getWorldZ() + h / 2.0;
        return new double[]{centerX, centerZ};
    }

    /**
     * Returns minX, maxX, minZ, maxZ in that order, or null for a negative or unknown index.
     */
    public double[] getLayerBounds(int layerIndex) {
        if (layerIndex < 0) {
            return null;
        }
        MapImageLayer layer = layersConfig().getLayer(layerIndex);
        if (layer == null) {
            return null;
        }

        double h = getWorldHeight(layer);
        double minX = layer.getWorldX();
        double maxX = layer.getWorldX() + layer.getWorldSize();
        double minZ = layer.getWorldZ();
        double maxZ = layer.getWorldZ() + h;
        
        return new double[]{minX, maxX, minZ, maxZ};
    }

    /**
     * Releases the cached texture and clears the loaded layer state so the next render reloads it.
     */
    public void reloadTexture() {
        // Frees the registered texture before dropping the id.
        if (cachedTexture != null) {
            class_310 client = class_310.method_1551();
            client.method_1531().method_4615(cachedTexture);
            cachedTexture = null;
        }
        // Resetting to the sentinel and zero sizes makes both the render path and getWorldHeight
        // treat no layer as loaded.
        loadedLayerIndex = Integer.MIN_VALUE;
        loadedLayer = null;
        imageWidth = 0;
        imageHeight = 0;
        worldHeight = 0;
    }
}
