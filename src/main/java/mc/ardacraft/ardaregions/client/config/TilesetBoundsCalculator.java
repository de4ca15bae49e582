package mc.ardacraft.ardaregions.client.config;

import java.io.File;

import mc.ardacraft.ardaregions.client.screen.util.MapCoordinateUtils;

/**
 * Calculates the world bounds of the entire tileset by scanning directory structure
 * and extracting min/max tile coordinates from directory and file names at zoom level 1.
 * 
 * The top-left lookup limits its search range to expected tile coordinates.
 */
public class TilesetBoundsCalculator {
    
    /**
     * Get the top-left corner of the tileset (minimum X and Z coordinates).
     * 
     * @param tilesDir Base directory for tileset
     * @return double[2] with [minWorldX, minWorldZ], or null if no tiles found
     */
    public static double[] calculateTopLeft(File tilesDir) {
        // Missing or non-directory input gives null rather than an exception; callers must handle
        // null.
        if (tilesDir == null || !tilesDir.exists() || !tilesDir.isDirectory()) {
            return null;
        }
        
        // Only zoom level 1 is read; the tile-to-world conversions below must use the same level
        // or the corner is scaled wrongly.
        int zoomLevel = 1;
        File zoomDir = new File(tilesDir, String.valueOf(zoomLevel));
        
        if (!zoomDir.exists() || !zoomDir.isDirectory()) {
            return null;
        }
        
        // Null marks "no tile seen yet", so a lone tile at any coordinate becomes the first
        // minimum without needing a sentinel value.
        Integer minTileX = null, minTileZ = null;
        
        // Search range for expected tile coordinates (-100 to +100)
        final int TILE_SEARCH_RANGE = 100;
        
        // Get all X directories
        File[] xDirs = zoomDir.listFiles(File::isDirectory);
        if (xDirs == null || xDirs.length == 0) {
            return null;
        }
        
        // Find minimum tile coordinates
        for (File xDir : xDirs) {
            // A non-numeric directory name throws here and skips the whole directory, including
            // its tiles.
            try {
                int tileX = Integer.parseInt(xDir.getName());
                
                // Skip directories outside expected range
                if (tileX < -TILE_SEARCH_RANGE || tileX > TILE_SEARCH_RANGE) {
                    continue;
                }
                
                // Check all tile files in this X directory
                File[] tileFiles = xDir.listFiles((dir, name) -> name.endsWith(".tile"));
                if (tileFiles == null || tileFiles.length == 0) {
                    continue;
                }
                
                // Parse tile Z coordinates from filenames
                for (File tileFile : tileFiles) {
                    String fileName = tileFile.getName();
                    // The filter guarantees the ".tile" suffix, so cutting five characters leaves
                    // the Z part; "-3.tile" yields "-3", and a bare ".tile" yields an empty string
                    // that fails parsing and is skipped.
                    String zStr = fileName.substring(0, fileName.length() - 5); // Remove ".tile"
                    
                    try {
                        int tileZ = Integer.parseInt(zStr);
                        
                        // Skip tiles with coordinates outside expected range
                        if (tileZ < -TILE_SEARCH_RANGE || tileZ > TILE_SEARCH_RANGE) {
                            continue;
                        }
                        
                        // Track minimum coordinates
                        if (minTileX == null || tileX < minTileX) minTileX = tileX;
                        if (minTileZ == null || tileZ < minTileZ) minTileZ = tileZ;
                        
                    } catch (NumberFormatException e) {
                        // Skip files that don't match tile naming scheme
                    }
                }
            } catch (NumberFormatException e) {
                // Skip directories that don't represent tile coordinates
            }
        }
        
        // If no tiles found within reasonable range, try expanding search
        if (minTileX == null || minTileZ == null) {
            // Fall back to a wider but still limited search
            final int EXPANDED_SEARCH_RANGE = 200;
            
            for (File xDir : xDirs) {
                try {
                    int tileX = Integer.parseInt(xDir.getName());
                    
                    // Skip directories outside expanded range
                    if (tileX < -EXPANDED_SEARCH_RANGE || tileX > EXPANDED_SEARCH_RANGE) {
                        continue;
                    }
                    
                    // Check all tile files in this X directory
                    File[] tileFiles = xDir.listFiles((dir, name) -> name.endsWith(".tile"));
                    if (tileFiles == null || tileFiles.length == 0) {
                        continue;
                    }
                    
                    // Parse tile Z coordinates from filenames
                    for (File tileFile : tileFiles) {
                        String fileName = tileFile.getName();
                        String zStr = fileName.substring(0, fileName.length() - 5); // Remove ".tile"
                        
                        try {
                            int tileZ = Integer.parseInt(zStr);
                            
                            // Skip tiles with coordinates outside expanded range
                            if (tileZ < -EXPANDED_SEARCH_RANGE || tileZ > EXPANDED_SEARCH_RANGE) {
                                continue;
                            }
                            
                            // Track minimum coordinates
                            if (minTileX == null || tileX < minTileX) minTileX = tileX;
                            if (minTileZ == null || tileZ < minTileZ) minTileZ = tileZ;
                            
                        } catch (NumberFormatException e) {
                            // Skip files that don't match tile naming scheme
                        }
                    }
                } catch (NumberFormatException e) {
                    // Skip directories that don't represent tile coordinates
                }
            }
        }
        
        // Reached when the directory holds no parseable tile within ±200 on both axes.
        if (minTileX == null || minTileZ == null) {
            return null;
        }
        
        // Calculate world coordinates from tile coordinates (top-left corner)
        double worldX = MapCoordinateUtils.tileXToWorldX(minTileX, zoomLevel);
        double worldZ = MapCoordinateUtils.tileZToWorldZ(minTileZ, zoomLevel);
        
        return new double[]{worldX, worldZ};
    }
    
    /**
     * Calculate the bounds of the entire tileset in world coordinates.
     * 
     * @param tilesDir Base directory for tileset (contains zoom level subdirectories)
     * @return double[4] with [minWorldX, maxWorldX, minWorldZ, maxWorldZ], or null if no tiles found
     */
    public static double[] calculateBounds(File tilesDir) {
        if (tilesDir == null || !tilesDir.exists() || !tilesDir.isDirectory()) {
            return null;
        }
        
        int zoomLevel = 1;
        File zoomDir = new File(tilesDir, String.valueOf(zoomLevel));
        
        if (!zoomDir.exists() || !zoomDir.isDirectory()) {
            return null;
        }
        
        Integer minTileX = null, maxTileX = null, minTileZ = null, maxTileZ = null;
        
        // Get all X directories
        File[] xDirs = zoomDir.listFiles(File::isDirectory);
        if (xDirs == null || xDirs.length == 0) {
            return null;
        }
        
        // Find min/max tile coordinates
        for (File xDir : xDirs) {
            try {
                // Unlike the top-left lookup, this scan has no range limit, so distant outlier
                // tiles widen the bounds.
                int tileX = Integer.parseInt(xDir.getName());
                
                // Check all tile files in this X directory
                File[] tileFiles = xDir.listFiles((dir, name) -> name.endsWith(".tile"));
                if (tileFiles == null || tileFiles.length == 0) {
                    continue;
                }
                
                // Parse tile Z coordinates from filenames
                for (File tileFile : tileFiles) {
                    String fileName = tileFile.getName();
                    String zStr = fileName.substring(0, fileName.length() - 5); // Remove ".tile"
                    
                    try {
                        int tileZ = Integer.parseInt(zStr);
                        
                        // Track min/max coordinates
                        if (minTileX == null || tileX < minTileX) minTileX = tileX;
                        if (maxTileX == null || tileX > maxTileX) maxTileX = tileX;
                        if (minTileZ == null || tileZ < minTileZ) minTileZ = tileZ;
                        if (maxTileZ == null || tileZ > maxTileZ) maxTileZ = tileZ;
                        
                    } catch (NumberFormatException e) {
                        // Skip files that don't match tile naming scheme
                    }
                }
            } catch (NumberFormatException e) {
                // Skip directories that don't represent tile coordinates
            }
        }
        
        // Null when no directory or file name parses, even if the directory holds other files.
        if (minTileX == null || maxTileX == null || minTileZ == null || maxTileZ == null) {
            return null;
        }
        
        // Calculate world coordinates from tile coordinates
        double minWorldX = MapCoordinateUtils.tileXToWorldX(minTileX, zoomLevel);
        // Passing the next tile index yields the far edge; with one tile at X index 3 the bounds
        // span tile 3's start to tile 4's start, one tile wide rather than zero. An index of
        // Integer.MAX_VALUE would overflow here.
        double maxWorldX = MapCoordinateUtils.tileXToWorldX(maxTileX + 1, zoomLevel); // +1 for the far edge of the last tile
        double minWorldZ = MapCoordinateUtils.tileZToWorldZ(minTileZ, zoomLevel);
        double maxWorldZ = MapCoordinateUtils.tileZToWorldZ(maxTileZ + 1, zoomLevel); // +1 for the far edge of the last tile
        
        return new double[]{minWorldX, maxWorldX, minWorldZ, maxWorldZ};
    }
}
