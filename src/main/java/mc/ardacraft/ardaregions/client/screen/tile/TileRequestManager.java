package mc.ardacraft.ardaregions.client.screen.tile;

import java.util.ArrayList;
import java.util.List;

import mc.ardacraft.ardaregions.client.cache.ClientTileCache;
import mc.ardacraft.ardaregions.client.network.ClientNetworkHandler;
import mc.ardacraft.ardaregions.client.screen.util.MapCoordinateUtils;
import mc.ardacraft.ardaregions.util.TileCoord;

/**
 * Manages tile requests based on viewport visibility.
 * Calculates which tiles are visible and requests them from the server.
 */
public class TileRequestManager {
    /**
     * Supplies hasTile/isLoading answers so tiles already held or in flight are listed in each
     * request.
     */
    private final ClientTileCache tileCache;

    // Previous request bounds (for tracking changes)
    private int lastRequestedMinX = Integer.MIN_VALUE;
    /**
     * MIN/MAX start values cannot match real bounds, so the first call always counts as changed
     * and sends a request.
     */
    private int lastRequestedMaxX = Integer.MAX_VALUE;
    private int lastRequestedMinZ = Integer.MIN_VALUE;
    private int lastRequestedMaxZ = Integer.MAX_VALUE;
    /**
     * -1 marks "nothing requested yet"; getLastRequestedZoom returns it until the first request.
     */
    private int lastRequestedZoom = -1;
    /**
     * Kept apart from lastRequestedZoom because resetTracking leaves it alone, so a zoom change is
     * still detected after a reset.
     */
    private int previousZoomLevel = -1; // Track previous zoom level for zoom change detection

    public TileRequestManager(ClientTileCache tileCache) {
        this.tileCache = tileCache;
    }

    /**
     * Request tiles visible in the current viewport.
     * Should be called when viewport changes (zoom, pan, etc.).
     *
     * @param centerX        Center X in world coordinates
     * @param centerZ        Center Z in world coordinates
     * @param mapX           Left edge of map viewport in screen coordinates
     * @param mapY           Top edge of map viewport in screen coordinates
     * @param mapWidth       Width of map viewport in screen pixels
     * @param mapHeight      Height of map viewport in screen pixels
     * @param zoomLevel      Current zoom level (discrete)
     * @param zoomScale      Current zoom scale (fractional)
     * @param ticksSinceInit Current tick count, returned unchanged when a request is made
     * @return ticksSinceInit if a request was made, or -1 if the bounds were unchanged
     */
    public int requestVisibleTiles(
            double centerX, double centerZ,
            int mapX, int mapY, int mapWidth, int mapHeight,
            int zoomLevel, double zoomScale,
            int ticksSinceInit) {

        // Calculate viewport bounds in world coordinates
        double[] viewportBounds = MapCoordinateUtils.calculateViewportBounds(
                centerX, centerZ, mapX, mapY, mapWidth, mapHeight, zoomLevel, zoomScale);

        // Array order from calculateViewportBounds is [left, right, top, bottom].
        double worldLeft = viewportBounds[0];
        double worldRight = viewportBounds[1];
        double worldTop = viewportBounds[2];
        double worldBottom = viewportBounds[3];

        // Convert to tile coordinates
        int startTileX = MapCoordinateUtils.worldToTileX(worldLeft, zoomLevel);
        // Tile indices use floor, so a viewport straddling 0 gives e.g. -1..0 rather than 0..0.
        int endTileX = MapCoordinateUtils.worldToTileX(worldRight, zoomLevel);
        int startTileZ = MapCoordinateUtils.worldToTileZ(worldTop, zoomLevel);
        int endTileZ = MapCoordinateUtils.worldToTileZ(worldBottom, zoomLevel);

        // Ensure correct order (handles negative coordinates)
        if (startTileX > endTileX) {
            int temp = startTileX;
            startTileX = endTileX;
            endTileX = temp;
        }
        if (startTileZ > endTileZ) {
            int temp = startTileZ;
            startTileZ = endTileZ;
            endTileZ = temp;
        }

        // Add 1-tile border of pre-fetched tiles around visible area
        startTileX = startTileX - 1;
        endTileX = endTileX + 1;
        startTileZ = startTileZ - 1;
        endTileZ = endTileZ + 1;

        // Check if bounds changed (viewport actually moved)
        boolean boundsChanged = startTileX != lastRequestedMinX || endTileX != lastRequestedMaxX
                || startTileZ != lastRequestedMinZ || endTileZ != lastRequestedMaxZ || zoomLevel != lastRequestedZoom;

        // Repeated calls with the same tile range and zoom send nothing, even if zoomScale or
        // sub-tile panning changed.
        if (!boundsChanged) {
            // Bounds unchanged - viewport hasn't moved, skip request
            return -1; // Return -1 to indicate no request was made
        }

        // Check if this is a zoom level change (discrete level change, not fractional scale)
        boolean isZoomChange = (previousZoomLevel != -1 && zoomLevel != previousZoomLevel);

        @SuppressWarnings("unused")
        int centerTileX = MapCoordinateUtils.worldToTileX(centerX, zoomLevel);
        @SuppressWarnings("unused")
        int centerTileZ = MapCoordinateUtils.worldToTileZ(centerZ, zoomLevel);

        // Count total tiles in range
        int totalTilesInRange = (endTileX - startTileX + 1) * (endTileZ - startTileZ + 1);

        // Update tracked bounds and zoom level
        lastRequestedMinX = startTileX;
        // Bounds are stored before the request is sent, so an identical next call is skipped
        // whatever the send does.
        lastRequestedMaxX = endTileX;
        lastRequestedMinZ = startTileZ;
        lastRequestedMaxZ = endTileZ;
        lastRequestedZoom = zoomLevel;
        // Updated only when a request goes out, so a zoom change seen by a skipped call is not
        // flagged later.
        previousZoomLevel = zoomLevel;

        // Collect coordinates of tiles that are already cached or loading, so they are reported to the server
        List<TileCoord> existingTiles = new ArrayList<>();
        int cacheHitCount = 0; // Count tiles found in cache
        int loadingCount = 0; // Count tiles currently loading

        // Range is inclusive and already padded, so a 2x2 visible area scans 4x4 = 16 tiles.
        for (int tileX = startTileX; tileX <= endTileX; tileX++) {
            for (int tileZ = startTileZ; tileZ <= endTileZ; tileZ++) {
                TileCoord tile = new TileCoord(tileX, tileZ, zoomLevel);
                // A tile counts once: a cached tile is never also checked for loading.
                if (tileCache.hasTile(tile)) {
                    existingTiles.add(tile);
                    cacheHitCount++;
                } else if (tileCache.isLoading(tile)) {
                    existingTiles.add(tile);
                    loadingCount++;
                }
            }
        }

        // The server is always given the full padded range; existingTiles lists only the subset
        // the client already holds or awaits.
        ClientNetworkHandler.requestTiles(
                startTileX, endTileX,
                startTileZ, endTileZ,
                zoomLevel,
                existingTiles,
                isZoomChange);

        // Return ticksSinceInit unchanged
        return ticksSinceInit;
    }

    /**
     * Reset request tracking (forces next request to be made even if bounds unchanged).
     */
    public void resetTracking() {
        // previousZoomLevel is left untouched so the next request can still be flagged as a zoom
        // change.
        lastRequestedMinX = Integer.MIN_VALUE;
        lastRequestedMaxX = Integer.MAX_VALUE;
        lastRequestedMinZ = Integer.MIN_VALUE;
        lastRequestedMaxZ = Integer.MAX_VALUE;
        lastRequestedZoom = -1;
    }

    /**
     * Get the last requested zoom level.
     *
     * @return The zoom level from the last tile request, or -1 if no request has been made
     */
    public int getLastRequestedZoom() {
        return lastRequestedZoom;
    }
}
