/*
 * Immutable tile coordinate whose compact constructor accepts zoom levels 1 through 3 only. It
 * provides a string cache key and value-based equality over all three components.
 */
package mc.ardacraft.ardaregions.util;

import java.util.Objects;

/**
 * Represents a map tile coordinate with zoom level.
 */
public record TileCoord(int x, int z, int zoom) {
    public TileCoord {
        // Zoom 0 or 4 throws here, so no TileCoord with an out-of-range zoom can exist.
        if (zoom < 1 || zoom > 3) {
            throw new IllegalArgumentException("Zoom level must be between 1 and 3, got: " + zoom);
        }
    }
    
    /**
     * Gets a unique cache key for this tile.
     */
    public String getCacheKey() {
        // For x=-2, z=5, zoom=2 the key is "2_-2_5"; underscores never appear in int text, so
        // distinct coordinates give distinct keys.
        return zoom + "_" + x + "_" + z;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TileCoord tileCoord = (TileCoord) o;
        return x == tileCoord.x && z == tileCoord.z && zoom == tileCoord.zoom;
    }
    
    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping hashing consistent with
        // equality.
        return Objects.hash(x, z, zoom);
    }
    
    @Override
    public String toString() {
        return "TileCoord{x=" + x + ", z=" + z + ", zoom=" + zoom + "}";
    }
}
