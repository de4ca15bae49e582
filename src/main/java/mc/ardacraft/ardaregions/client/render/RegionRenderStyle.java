package mc.ardacraft.ardaregions.client.render;

/**
 * Configuration for region box visualization.
 */
public class RegionRenderStyle {
    
    // Cyan for outlines
    public static final float[] OUTLINE_COLOR = {

                0.0f, 1.0f, 1.0f, 1.0f 
        };
    
    // Bright yellow for vertices
    public static final float[] VERTEX_COLOR = {

                1.0f, 1.0f, 0.0f, 1.0f 
        };
    
    // Cyan for vertical lines
    public static final float[] VERTICAL_LINE_COLOR = {

                0.0f, 1.0f, 1.0f, 1.0f 
        };
    
    // Line width (in pixels)
    public static final float LINE_WIDTH = 10.0f;
    
    // Get outline color
    public static float[] getOutlineColor() {
        // Each getter returns a copy, so a caller changing the array cannot change the shared
        // colour.
        return OUTLINE_COLOR.clone();
    }
    
    // Get vertex color
    public static float[] getVertexColor() {
        return VERTEX_COLOR.clone();
    }
    
    // Get vertical line color
    public static float[] getVerticalLineColor() {
        return VERTICAL_LINE_COLOR.clone();
    }
    
    // Get line width
    public static float getLineWidth() {
        // Passed to RenderSystem.lineWidth by the world renderer.
        return LINE_WIDTH;
    }
}
