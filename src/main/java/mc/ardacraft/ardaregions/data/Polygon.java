package mc.ardacraft.ardaregions.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a polygon boundary for a region.
 * The polygon is a 2D shape (defined by x,z coordinates) that extends
 * vertically from minY to maxY to create a 3D volume.
 */
public class Polygon {
    private final List<Point2D> vertices;   // Ordered list of 2D vertices (x, z)
    private final int minY;                 // Minimum Y coordinate (bottom of volume)
    private final int maxY;                 // Maximum Y coordinate (top of volume)
    private final String world;             // World identifier this polygon belongs to

    /**
     * Creates a new polygon.
     * 
     * @param vertices Ordered list of 2D points defining the polygon boundary
     * @param minY The lowest Y coordinate this polygon extends to
     * @param maxY The highest Y coordinate this polygon extends to
     * @param world The world identifier (e.g., "minecraft:overworld") this polygon belongs to
     * @throws IllegalArgumentException if vertices list is null or has fewer than 3 points, or world is null/empty
     */
    public Polygon(List<Point2D> vertices, int minY, int maxY, String world) {
        // Three points is the fewest that enclose an area; the order of vertices is kept as given.
        if (vertices == null || vertices.size() < 3) {
            throw new IllegalArgumentException("Polygon must have at least 3 vertices");
        }
        if (world == null || world.isEmpty()) {
            throw new IllegalArgumentException("Polygon world cannot be null or empty");
        }
        
        // Defensive copy to make immutable
        this.vertices = Collections.unmodifiableList(new ArrayList<>(vertices));
        // minY is not checked against maxY; if minY exceeds maxY no Y passes isWithinYBounds.
        this.minY = minY;
        this.maxY = maxY;
        this.world = world;
    }

    /**
     * Gets the 2D vertices defining the polygon boundary.
     * 
     * @return An immutable list of 2D points
     */
    public List<Point2D> getVertices() {
        return vertices;
    }

    /**
     * Gets the minimum Y coordinate (bottom of the volume).
     * 
     * @return The minimum Y value
     */
    public int getMinY() {
        return minY;
    }

    /**
     * Gets the maximum Y coordinate (top of the volume).
     * 
     * @return The maximum Y value
     */
    public int getMaxY() {
        return maxY;
    }

    /**
     * Gets the world identifier this polygon belongs to.
     * 
     * @return The world identifier (e.g., "minecraft:overworld")
     */
    public String getWorld() {
        return world;
    }

    /**
     * Gets the number of vertices in the polygon.
     * 
     * @return The number of vertices
     */
    public int getVertexCount() {
        return vertices.size();
    }

    /**
     * Checks if a given Y coordinate is within this polygon's vertical bounds.
     * 
     * @param y The Y coordinate to check
     * @return true if the Y coordinate is between minY and maxY (inclusive)
     */
    public boolean isWithinYBounds(int y) {
        // Inclusive at both ends: with minY 0 and maxY 64, both 0 and 64 are inside and 65 is not.
        return y >= minY && y <= maxY;
    }

    @Override
    public String toString() {
        return String.format("Polygon(vertices=%d, y=%d-%d, world=%s)", 
            vertices.size(), minY, maxY, world);
    }
}
