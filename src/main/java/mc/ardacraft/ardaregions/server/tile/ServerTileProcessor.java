package mc.ardacraft.ardaregions.server.tile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Turns a tile image into lit RGBA: the top half holds colour, and the red channel of the bottom
 * half holds block light.
 */
public class ServerTileProcessor {
    
    /**
     * Process a raw PNG tile: split in half, extract lighting from metadata,
     * convert to RGBA array, and return raw data.
     * 
     * - Lighting formula: float blockLight = (lightValue / 255.0f) * 15.0f;
     * - Light mixing: mix(blockLight, 15.0, u_sunlightStrength) where sunlightStrength = 1.0
     * - Lighting factor: mix(AMBIENT_LIGHT, 1.0, light / 15.0) where AMBIENT_LIGHT = 0.2
     */
    public static ProcessedTileData processTile(byte[] pngData) throws IOException {
        // Decode PNG
        BufferedImage fullImage = ImageIO.read(new ByteArrayInputStream(pngData));
        if (fullImage == null) {
            throw new IOException("Failed to decode PNG image");
        }
        
        // Converting to TYPE_INT_ARGB gives getRGB a consistent ARGB int whatever PNG type was
        // decoded.
        if (fullImage.getType() != BufferedImage.TYPE_INT_ARGB) {
            BufferedImage converted = new BufferedImage(fullImage.getWidth(), fullImage.getHeight(), 
                BufferedImage.TYPE_INT_ARGB);
            converted.getGraphics().drawImage(fullImage, 0, 0, null);
            fullImage = converted;
        }
        
        int width = fullImage.getWidth();
        int fullHeight = fullImage.getHeight();
        // An odd height drops the last row; a height of 1 gives 0 colour rows and an empty result.
        int colorHeight = fullHeight / 2;
        
        // Lighting constants
        final float AMBIENT_LIGHT = 0.2f;
        // With a strength of 1.0, mix returns 15 whatever the block light, so the factor is always
        // 1.0 and colours are unchanged; for example, block light 0 gives light 15 and factor 1.0.
        float u_sunlightStrength = 1.0f;
        
        // Prepare RGBA byte array (4 bytes per pixel)
        byte[] rgbaData = new byte[width * colorHeight * 4];
        int pixelIndex = 0;
        int nonBlackPixels = 0;
        int totalPixels = width * colorHeight;
        
        for (int y = 0; y < colorHeight; y++) {
            for (int x = 0; x < width; x++) {
                // Get color from top half
                int color = fullImage.getRGB(x, y);
                int a = (color >> 24) & 0xFF;
                int r = (color >> 16) & 0xFF;
                int g = (color >> 8) & 0xFF;
                int b = color & 0xFF;
                
                // Extract lighting from bottom half (red channel) and apply it
                int metaY = y + colorHeight;
                // This always holds, since metaY is less than 2*colorHeight, which is at most
                // fullHeight.
                if (metaY < fullHeight) {
                    int metaColor = fullImage.getRGB(x, metaY);
                    int blockLightRaw = (metaColor >> 16) & 0xFF; // Red channel of lower half
                    
                    // 1. Convert 0-255 value to 0.0-1.0, then scale to 0-15 range
                    float blockLight = (blockLightRaw / 255.0f) * 15.0f;
                    
                    // 2. Mix block light with max sunlight (15.0)
                    // mix(a, b, t) = a + (b - a) * t
                    float light = mix(blockLight, 15.0f, u_sunlightStrength);
                    
                    // 3. Calculate lighting factor: mix(AMBIENT_LIGHT, 1.0, light / 15.0)
                    float lightingFactor = mix(AMBIENT_LIGHT, 1.0f, light / 15.0f);
                    
                    // 4. Apply lighting factor to colors
                    // (int) truncates, which is the same as floor for non-negative numbers
                    r = (int)(r * lightingFactor);
                    g = (int)(g * lightingFactor);
                    b = (int)(b * lightingFactor);
                    
                    // 5. Clamp to 0-255 range
                    r = Math.min(255, Math.max(0, r));
                    g = Math.min(255, Math.max(0, g));
                    b = Math.min(255, Math.max(0, b));
                }
                
                // nonBlackPixels and totalPixels are counted but never read.
                if (r > 0 || g > 0 || b > 0) {
                    nonBlackPixels++;
                }
                
                // Store RGBA in byte array
                rgbaData[pixelIndex++] = (byte)r;
                rgbaData[pixelIndex++] = (byte)g;
                rgbaData[pixelIndex++] = (byte)b;
                // Alpha is copied unchanged; lighting only scales the colour channels.
                rgbaData[pixelIndex++] = (byte)a;
            }
        }
        
        return new ProcessedTileData(width, colorHeight, rgbaData);
    }
    
    /**
     * Linear interpolation matching GLSL mix() function.
     */
    private static float mix(float a, float b, float t) {
        // With t=0.5, mix(0.2, 1.0, 0.5) gives 0.6.
        return a + (b - a) * t;
    }
    
    /**
     * Container for processed tile data.
     */
    public static class ProcessedTileData {
        public final int width;
        public final int height;
        /**
         * Length is width*height*4 when produced by processTile; tiles read from disk take
         * whatever bytes follow the header.
         */
        public final byte[] rgbaData; // RGBA format, 4 bytes per pixel
        
        public ProcessedTileData(int width, int height, byte[] rgbaData) {
            this.width = width;
            this.height = height;
            this.rgbaData = rgbaData;
        }
    }
}
