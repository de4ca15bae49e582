package mc.ardacraft.ardaregions.api.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable polygon representation.
 * 
 * <p>Defines a 2D polygonal area on the XZ plane with Y-level bounds.</p>
 * 
 * <h3>Example Usage:</h3>
 * <pre>{@code
 * // Create polygon from vertices
 * List<ApiPoint2D> vertices = List.of(
 *     new ApiPoint2D(0, 0),
 *     new ApiPoint2D(100, 0),
 *     new ApiPoint2D(100, 100),
 *     new ApiPoint2D(0, 100)
 * );
 * ApiPolygon polygon = new ApiPolygon(vertices, 0, 256, "ardaregions:arda");
 * 
 * // Check bounds
 * int vertexCount = polygon.getVertexCount();
 * boolean inHeight = polygon.isWithinYBounds(64);
 * }</pre>
 */
public final class ApiPolygon {
    
    private final List<ApiPoint2D> vertices;
    /**
     * The constructor does not check that minY is at most maxY; if minY is greater,
     * isWithinYBounds is false for every y.
     */
    private final int minY;
    private final int maxY;
    private final String world;
    
    /**
     * Creates a new polygon.
     * 
     * <p>Performs validation:</p>
     * <ul>
     *   <li>Must have at least 3 vertices</li>
     *   <li>Vertices list is not null</li>
     *   <li>World ID is not null or empty</li>
     * </ul>
     * 
     * @param vertices List of 2D points defining polygon vertices (min 3)
     * @param minY Minimum Y-level (inclusive)
     * @param maxY Maximum Y-level (inclusive)
     * @param world World identifier
     * @throws IllegalArgumentException if validation fails
     */
    public ApiPolygon(List<ApiPoint2D> vertices, int minY, int maxY, String world) {
        // Three points is the fewest that enclose an area, so getVertexCount never returns less
        // than 3.
        if (vertices == null || vertices.size() < 3) {
            throw new IllegalArgumentException("Polygon must have at least 3 vertices");
        }
        if (world == null || world.isEmpty()) {
            throw new IllegalArgumentException("Polygon world cannot be null or empty");
        }
        
        // Copy first, then wrap, so later changes to the caller's list cannot alter this polygon;
        // the wrapper also rejects writes from callers of getVertices.
        this.vertices = Collections.unmodifiableList(new ArrayList<>(vertices));
        this.minY = minY;
        this.maxY = maxY;
        this.world = world;
    }
    
    /**
     * Gets the list of vertices defining this polygon.
     * @return Immutable list of 2D points
     */
    public List<ApiPoint2D> getVertices() {
        return vertices;
    }
    
    /**
     * Gets the minimum Y-level (inclusive).
     * @return Minimum Y in blocks
     */
    public int getMinY() {
        return minY;
    }
    
    /**
     * Gets the maximum Y-level (inclusive).
     * @return Maximum Y in blocks
     */
    public int getMaxY() {
        return maxY;
    }
    
    /**
     * Gets the world identifier where this polygon exists.
     * @return World identifier string (e.g., "ardaregions:arda")
     */
    public String getWorld() {
        return world;
    }
    
    /**
     * Gets the number of vertices in this polygon.
     * <p>Always at least 3.</p>
     * @return Vertex count
     */
    public int getVertexCount() {
        return vertices.size();
    }
    
    /**
     * Checks if a Y-level is within this polygon's vertical bounds.
     * @param y Y-level to check
     * @return true if minY <= y <= maxY
     */
    public boolean isWithinYBounds(int y) {
        // Both ends are inclusive, so with minY 0 and maxY 256, y 0 and y 256 pass and y 257
        // fails.
        return y >= minY && y <= maxY;
    }
    
    @Override
    public String toString() {
        // Prints only the vertex count, not the coordinates, so the output stays short for large
        // polygons.
        return String.format("ApiPolygon(vertices=%d, y=%d-%d, world=%s)",
            vertices.size(), minY, maxY, world);
    }
}
