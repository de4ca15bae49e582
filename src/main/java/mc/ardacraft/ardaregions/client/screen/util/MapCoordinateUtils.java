package mc.ardacraft.ardaregions.client.screen.util;

/**
 * Utility class for coordinate transformations between world and screen space.
 * Handles both tile coordinates (tiled layers) and pixel coordinates (overlays).
 */
public class MapCoordinateUtils {
    // BlueMap tile standards
    private static final int BLUEMAP_TILE_SIZE = 500; // Standard BlueMap tile size
    /**
     * Each zoom level's tile covers 5 times the blocks of the previous one: 500, 2500, 12500
     * blocks for levels 1, 2, 3.
     */
    private static final double BLUEMAP_LOD_FACTOR = 5.0; // BlueMap LOD restructuring factor (1:5)

    // Tile rendering constants
    private static final int TILE_SIZE_PIXELS = 256; // Rendered tile size in pixels

    /**
     * Convert world X coordinate to tile X coordinate.
     * Uses BlueMap tile standards: 500-block base tiles with 1:5 LOD factor.
     *
     * @param worldX    World X coordinate (blocks)
     * @param zoomLevel Zoom level (1 = detailed, 2-3 = fallback)
     * @return Tile X coordinate (integer)
     */
    public static int worldToTileX(double worldX, int zoomLevel) {
        // BlueMap tile size at this LOD level
        // LOD factor: each level down increases tile coverage by factor of 5
        int lodLevel = zoomLevel - 1; // Convert to LOD level (0, 1, 2, ...)
        // zoomLevel 1 gives 5^0 = 1; a zoomLevel below 1 gives a fraction and so tiles smaller
        // than 500 blocks.
        double lodFactor = Math.pow(BLUEMAP_LOD_FACTOR, lodLevel);
        double tileSizeWorldUnits = BLUEMAP_TILE_SIZE * lodFactor;

        // Math.floor keeps negatives correct: worldX -1 at level 1 is -1/500 = -0.002, floored to
        // tile -1, where a plain cast would give 0. worldX 1200 gives tile 2 at level 1 and tile 0
        // at level 2.
        return (int) Math.floor(worldX / tileSizeWorldUnits);
    }

    /**
     * Convert world Z coordinate to tile Z coordinate.
     * Uses BlueMap tile standards: 500-block base tiles with 1:5 LOD factor.
     *
     * @param worldZ    World Z coordinate (blocks)
     * @param zoomLevel Zoom level (1 = detailed, 2-3 = fallback)
     * @return Tile Z coordinate (integer)
     */
    public static int worldToTileZ(double worldZ, int zoomLevel) {
        // BlueMap tile size at this LOD level
        int lodLevel = zoomLevel - 1; // Convert to LOD level (0, 1, 2, ...)
        double lodFactor = Math.pow(BLUEMAP_LOD_FACTOR, lodLevel);
        double tileSizeWorldUnits = BLUEMAP_TILE_SIZE * lodFactor;

        return (int) Math.floor(worldZ / tileSizeWorldUnits);
    }

    /**
     * Convert tile X coordinate to world X coordinate.
     * Uses BlueMap tile standards: 500-block base tiles with 1:5 LOD factor.
     *
     * @param tileX     Tile X coordinate
     * @param zoomLevel Zoom level (1 = detailed, 2-3 = fallback)
     * @return World X coordinate (blocks)
     */
    public static double tileXToWorldX(int tileX, int zoomLevel) {
        // BlueMap tile size at this LOD level
        int lodLevel = zoomLevel - 1; // Convert to LOD level (0, 1, 2, ...)
        double lodFactor = Math.pow(BLUEMAP_LOD_FACTOR, lodLevel);
        double tileSizeWorldUnits = BLUEMAP_TILE_SIZE * lodFactor;

        // Returns the tile's left edge, the inverse of worldToTileX for tile-aligned positions:
        // tile 2 at level 1 is 1000.
        return tileX * tileSizeWorldUnits;
    }

    /**
     * Convert tile Z coordinate to world Z coordinate.
     * Uses BlueMap tile standards: 500-block base tiles with 1:5 LOD factor.
     *
     * @param tileZ     Tile Z coordinate
     * @param zoomLevel Zoom level (1 = detailed, 2-3 = fallback)
     * @return World Z coordinate (blocks)
     */
    public static double tileZToWorldZ(int tileZ, int zoomLevel) {
        // BlueMap tile size at this LOD level
        int lodLevel = zoomLevel - 1; // Convert to LOD level (0, 1, 2, ...)
        double lodFactor = Math.pow(BLUEMAP_LOD_FACTOR, lodLevel);
        double tileSizeWorldUnits = BLUEMAP_TILE_SIZE * lodFactor;

        // Returns the tile's top edge: tile -1 at level 2 is -2500.
        return tileZ * tileSizeWorldUnits;
    }

    /**
     * Calculate pixels-per-block for a given zoom level and scale.
     * Formula: pixelsPerBlock = (tile_size_pixels * scale) / tile_size_world_units
     * Uses BlueMap tile standards internally.
     *
     * @param zoomLevel Zoom level (1 = detailed, 2-3 = fallback)
     * @param zoomScale Zoom scale (0.2 to 5.0)
     * @return Pixels per block
     */
    public static double calculatePixelsPerBlock(int zoomLevel, double zoomScale) {
        // BlueMap tile size at this LOD level
        int lodLevel = zoomLevel - 1; // Convert to LOD level (0, 1, 2, ...)
        double lodFactor = Math.pow(BLUEMAP_LOD_FACTOR, lodLevel);
        double tileSizeWorldUnits = BLUEMAP_TILE_SIZE * lodFactor;

        // pixelsPerBlock = (tile_size_pixels * zoomScale) / tile_size_world_units
        double pixelsPerBlock = (TILE_SIZE_PIXELS * zoomScale) / tileSizeWorldUnits;
        // Example: level 1 at scale 1 gives 256/500 = 0.512; level 2 at scale 5 gives 1280/2500,
        // also 0.512, so level bands share endpoints.
        return pixelsPerBlock;
    }

    /**
     * Convert world coordinates to screen coordinates.
     * Used for overlay rendering (pixel coordinates).
     *
     * @param worldX      World X coordinate (blocks)
     * @param worldZ      World Z coordinate (blocks)
     * @param centerX     Map center X coordinate (blocks)
     * @param centerZ     Map center Z coordinate (blocks)
     * @param mapX        Map left edge (screen pixels)
     * @param mapY        Map top edge (screen pixels)
     * @param mapWidth    Map width (screen pixels)
     * @param mapHeight   Map height (screen pixels)
     * @param zoomLevel   Current zoom level
     * @param zoomScale   Current zoom scale
     * @return Screen coordinates [x, z] in pixels
     */
    public static double[] worldToScreen(
            double worldX, double worldZ,
            double centerX, double centerZ,
            int mapX, int mapY, int mapWidth, int mapHeight,
            int zoomLevel, double zoomScale) {

        // Linear about the map centre: the centre world point lands at the centre pixel of the
        // viewport.
        double pixelsPerBlock = calculatePixelsPerBlock(zoomLevel, zoomScale);

        // Calculate offset from center in world coordinates
        double worldOffsetX = worldX - centerX;
        double worldOffsetZ = worldZ - centerZ;

        // Convert to screen coordinates
        double screenX = mapX + mapWidth / 2.0 + worldOffsetX * pixelsPerBlock;
        double screenZ = mapY + mapHeight / 2.0 + worldOffsetZ * pixelsPerBlock;

        return new double[]{screenX, screenZ};
    }

    /**
     * Convert screen coordinates to world coordinates.
     * Used for overlay hit testing and click detection.
     *
     * @param screenX     Screen X coordinate (pixels)
     * @param screenZ     Screen Z coordinate (pixels)
     * @param centerX     Map center X coordinate (blocks)
     * @param centerZ     Map center Z coordinate (blocks)
     * @param mapX        Map left edge (screen pixels)
     * @param mapY        Map top edge (screen pixels)
     * @param mapWidth    Map width (screen pixels)
     * @param mapHeight   Map height (screen pixels)
     * @param zoomLevel   Current zoom level
     * @param zoomScale   Current zoom scale
     * @return World coordinates [x, z] in blocks
     */
    public static double[] screenToWorld(
            double screenX, double screenZ,
            double centerX, double centerZ,
            int mapX, int mapY, int mapWidth, int mapHeight,
            int zoomLevel, double zoomScale) {

        // Inverse of worldToScreen for the same centre, bounds, level and scale; a zero zoomScale
        // makes ppb 0 and the result infinite.
        double pixelsPerBlock = calculatePixelsPerBlock(zoomLevel, zoomScale);

        // Calculate screen center
        double mapCenterScreenX = mapX + mapWidth / 2.0;
        double mapCenterScreenZ = mapY + mapHeight / 2.0;

        // Calculate offset from center in screen coordinates
        double screenOffsetX = screenX - mapCenterScreenX;
        double screenOffsetZ = screenZ - mapCenterScreenZ;

        // Convert to world coordinates
        double worldX = centerX + screenOffsetX / pixelsPerBlock;
        double worldZ = centerZ + screenOffsetZ / pixelsPerBlock;

        return new double[]{worldX, worldZ};
    }

    /**
     * Convert screen coordinates to overlay world coordinates.
     * Overlay world is the union of all overlay source data (linear mapping).
     *
     * @param screenX            Screen X coordinate (pixels)
     * @param screenZ            Screen Z coordinate (pixels)
     * @param overlayWorldX      Overlay world left edge (blocks)
     * @param overlayWorldZ      Overlay world top edge (blocks)
     * @param overlayWorldWidth  Overlay world width (blocks)
     * @param overlayWorldHeight Overlay world height (blocks)
     * @param mapX               Map left edge (screen pixels)
     * @param mapY               Map top edge (screen pixels)
     * @param mapWidth           Map width (screen pixels)
     * @param mapHeight          Map height (screen pixels)
     * @return Overlay world coordinates [x, z] in blocks
     */
    public static double[] screenToOverlayWorld(
            double screenX, double screenZ,
            double overlayWorldX, double overlayWorldZ, double overlayWorldWidth, double overlayWorldHeight,
            int mapX, int mapY, int mapWidth, int mapHeight) {

        // Linear mapping: screen pixel -> overlay world coordinate
        double worldX = overlayWorldX + (screenX - mapX) / mapWidth * overlayWorldWidth;
        // Divides by mapWidth and mapHeight; a zero-sized map gives infinite or NaN results.
        double worldZ = overlayWorldZ + (screenZ - mapY) / mapHeight * overlayWorldHeight;

        return new double[]{worldX, worldZ};
    }

    /**
     * Convert overlay world coordinates to screen coordinates.
     * Overlay world is the union of all overlay source data (linear mapping).
     *
     * @param worldX             World X coordinate (blocks)
     * @param worldZ             World Z coordinate (blocks)
     * @param overlayWorldX      Overlay world left edge (blocks)
     * @param overlayWorldZ      Overlay world top edge (blocks)
     * @param overlayWorldWidth  Overlay world width (blocks)
     * @param overlayWorldHeight Overlay world height (blocks)
     * @param mapX               Map left edge (screen pixels)
     * @param mapY               Map top edge (screen pixels)
     * @param mapWidth           Map width (screen pixels)
     * @param mapHeight          Map height (screen pixels)
     * @return Screen coordinates [x, z] in pixels
     */
    public static double[] overlayWorldToScreen(
            double worldX, double worldZ,
            double overlayWorldX, double overlayWorldZ, double overlayWorldWidth, double overlayWorldHeight,
            int mapX, int mapY, int mapWidth, int mapHeight) {

        // Linear mapping: overlay world coordinate -> screen pixel
        double screenX = mapX + (worldX - overlayWorldX) / overlayWorldWidth * mapWidth;
        // Inverse of screenToOverlayWorld; zero overlay width or height gives infinite or NaN
        // results.
        double screenZ = mapY + (worldZ - overlayWorldZ) / overlayWorldHeight * mapHeight;

        return new double[]{screenX, screenZ};
    }

    /**
     * Calculate the map viewport bounds (where tiles are actually drawn).
     * This accounts for side panels.
     *
     * @param screenWidth  Full screen width
     * @param screenHeight Full screen height
     * @param leftMargin   Left panel width (0 if hidden)
     * @param rightMargin  Right panel width (0 if hidden)
     * @return Map viewport bounds [mapX, mapY, mapWidth, mapHeight]
     */
    public static int[] calculateMapBounds(
            int screenWidth, int screenHeight,
            int leftMargin, int rightMargin) {
        // Negative margins are treated as no panel.
        int leftPanelWidth = Math.max(0, leftMargin);
        int rightPanelWidth = Math.max(0, rightMargin);

        // Ensure map has valid bounds
        if (leftPanelWidth + rightPanelWidth >= screenWidth) {
            // If panels would make map invisible, reduce panel widths proportionally
            int maxPanelSpace = Math.max(0, screenWidth - 1);
            // Example: screen 100 with panels 80 and 40 (120) leaves 99 for panels; left becomes
            // floor(80*99/120) = 66, right 33, map width 1.
            int totalPanelWidth = leftPanelWidth + rightPanelWidth;
            if (totalPanelWidth > 0) {
                // Flooring the left share and giving the rest to the right keeps the panel total
                // exactly maxPanelSpace.
                leftPanelWidth = (int) Math.floor(leftPanelWidth * ((double) maxPanelSpace / totalPanelWidth));
                rightPanelWidth = maxPanelSpace - leftPanelWidth;
            } else {
                leftPanelWidth = 0;
                rightPanelWidth = 0;
            }
        }

        int availableWidth = screenWidth - leftPanelWidth - rightPanelWidth;
        int availableHeight = screenHeight;
        int mapX = leftPanelWidth;
        int mapY = 0;
        // Only a screenWidth of 0 or less can reach here with a negative width; it is clamped to
        // 0.
        int mapWidth = Math.max(0, availableWidth);
        int mapHeight = availableHeight;

        return new int[]{mapX, mapY, mapWidth, mapHeight};
    }

    /**
     * Calculate the visible world bounds for a given map viewport and zoom level.
     * This is where tiles are drawn (centered on the map center).
     *
     * @param centerX   Map center X coordinate (blocks)
     * @param centerZ   Map center Z coordinate (blocks)
     * @param mapX      Map left edge (screen pixels)
     * @param mapY      Map top edge (screen pixels)
     * @param mapWidth  Map width (screen pixels)
     * @param mapHeight Map height (screen pixels)
     * @param zoomLevel Current zoom level
     * @param zoomScale Current zoom scale
     * @return Viewport bounds [worldLeft, worldRight, worldTop, worldBottom] in blocks
     */
    public static double[] calculateViewportBounds(
            double centerX, double centerZ,
            int mapX, int mapY, int mapWidth, int mapHeight,
            int zoomLevel, double zoomScale) {

        double pixelsPerBlock = calculatePixelsPerBlock(zoomLevel, zoomScale);

        // Calculate screen center
        double mapCenterScreenX = mapX + mapWidth / 2.0;
        double mapCenterScreenZ = mapY + mapHeight / 2.0;

        // Calculate world bounds
        double worldLeft = centerX - (mapCenterScreenX - mapX) / pixelsPerBlock;
        // The map is centred on centerX, so left and right are half the map width in blocks either
        // side: 400 px at 0.512 ppb spans 781.25 blocks.
        double worldRight = centerX + (mapX + mapWidth - mapCenterScreenX) / pixelsPerBlock;
        double worldTop = centerZ - (mapCenterScreenZ - mapY) / pixelsPerBlock;
        double worldBottom = centerZ + (mapY + mapHeight - mapCenterScreenZ) / pixelsPerBlock;

        return new double[]{worldLeft, worldRight, worldTop, worldBottom};
    }

    /**
     * Zoom utilities using BlueMap LOD factor for consistent zoom calculations.
     * <p>
     * With LOD factor 5.0, changing zoom levels can cause dramatic scale jumps.
     * To smooth this, a continuous zoom value is mapped onto zoom levels and scales
     * using logarithmic interpolation of pixels-per-block between zoom level boundaries.
     */
    public static class ZoomLevel {
        // Zoom scale limits
        private static final double MIN_ZOOM_SCALE = 1.0 / BLUEMAP_LOD_FACTOR; // 1/5 = 0.2 (smallest)
        /**
         * Scale limits 0.2..5 span a factor of 25, so one level's band reaches from the next
         * coarser level's base to the next finer level's base.
         */
        private static final double MAX_ZOOM_SCALE = BLUEMAP_LOD_FACTOR;       // 5.0 (largest)
        private static final double ZOOM_STEP = 0.2;

        // Timing statistics for continuousZoomToLevelAndScale(), reset every LOG_INTERVAL_MS
        private static long callCount = 0L;
        private static long totalNanos = 0L;
        private static long lastLogTime = 0L;
        private static final long LOG_INTERVAL_MS = 1000L;

        // Cache for continuousZoomToLevelAndScale() calculations to eliminate redundant calculations
        private static double cachedContinuousZoom = Double.NaN;
        /**
         * Single-entry cache shared by all callers; it holds only the most recent input.
         */
        private static int cachedZoomLevel = -1;
        private static double cachedZoomScale = Double.NaN;

        // Precomputed zoom level ppb values for logarithmic interpolation
        private static final double LEVEL1_MAX_PPB = calculatePixelsPerBlockForLevel(1, MAX_ZOOM_SCALE);
        /**
         * Level 1 gives 2.56 at scale 5, 0.512 at scale 1 and 0.1024 at scale 0.2.
         */
        private static final double LEVEL1_BASE_PPB = calculatePixelsPerBlockForLevel(1, 1.0);
        private static final double LEVEL1_MIN_PPB = calculatePixelsPerBlockForLevel(1, MIN_ZOOM_SCALE);

        private static final double LEVEL2_MAX_PPB = calculatePixelsPerBlockForLevel(2, MAX_ZOOM_SCALE);
        /**
         * Level 2 gives 0.512, 0.1024 and 0.02048; level 3 gives 0.1024, 0.02048 and 0.004096.
         */
        private static final double LEVEL2_BASE_PPB = calculatePixelsPerBlockForLevel(2, 1.0);
        private static final double LEVEL2_MIN_PPB = calculatePixelsPerBlockForLevel(2, MIN_ZOOM_SCALE);

        private static final double LEVEL3_MAX_PPB = calculatePixelsPerBlockForLevel(3, MAX_ZOOM_SCALE);
        private static final double LEVEL3_BASE_PPB = calculatePixelsPerBlockForLevel(3, 1.0);
        private static final double LEVEL3_MIN_PPB = calculatePixelsPerBlockForLevel(3, MIN_ZOOM_SCALE);

        // Precomputed log values for logarithmic interpolation
        private static final double LOG_LEVEL1_MAX = Math.log(LEVEL1_MAX_PPB);
        private static final double LOG_LEVEL1_BASE = Math.log(LEVEL1_BASE_PPB);
        private static final double LOG_LEVEL1_MIN = Math.log(LEVEL1_MIN_PPB);

        private static final double LOG_LEVEL2_MAX = Math.log(LEVEL2_MAX_PPB);
        private static final double LOG_LEVEL2_BASE = Math.log(LEVEL2_BASE_PPB);
        private static final double LOG_LEVEL2_MIN = Math.log(LEVEL2_MIN_PPB);

        private static final double LOG_LEVEL3_MAX = Math.log(LEVEL3_MAX_PPB);
        private static final double LOG_LEVEL3_BASE = Math.log(LEVEL3_BASE_PPB);
        private static final double LOG_LEVEL3_MIN = Math.log(LEVEL3_MIN_PPB);

        // Total log range (for continuous zoom mapping)
        // Total range spans from maximum ppb (level 1 at 5x) to minimum ppb (level 3 at 1/5)
        private static final double LOG_RANGE = LOG_LEVEL1_MAX - LOG_LEVEL3_MIN;

        // Continuous zoom value at level 3 minimum scale (1/5); continuous zoom is clamped to this
        private static final double MAX_CONTINUOUS_ZOOM = 16.8;

        /**
         * Same formula as calculatePixelsPerBlock; kept here so the static constants above can use
         * it during class initialisation.
         */
        private static double calculatePixelsPerBlockForLevel(int zoomLevel, double zoomScale) {
            double lodFactor = Math.pow(BLUEMAP_LOD_FACTOR, zoomLevel - 1);
            double tileSizeWorldUnits = BLUEMAP_TILE_SIZE * lodFactor;
            return (TILE_SIZE_PIXELS * zoomScale) / tileSizeWorldUnits;
        }

        /**
         * Convert a continuous zoom value to a discrete zoom level and scale.
         * Maps the continuous value onto log(pixelsPerBlock) and interpolates within the matching level.
         *
         * @param continuousZoom Continuous zoom value (0.0 to MAX_CONTINUOUS_ZOOM)
         * @return [zoomLevel, zoomScale]
         */
        public static double[] continuousZoomToLevelAndScale(double continuousZoom) {
            // Inputs within 0.0001 of the last call reuse its result, skipping the timing counters
            // below.
            if (!Double.isNaN(cachedContinuousZoom) && Math.abs(cachedContinuousZoom - continuousZoom) < 0.0001) {
                return new double[]{cachedZoomLevel, cachedZoomScale};
            }

            long startNanos = System.nanoTime();
            callCount++;

            double clampedZoom = Math.max(0.0, Math.min(MAX_CONTINUOUS_ZOOM, continuousZoom));
            // Inverted: continuous 0 gives log of the largest ppb (2.56), MAX_CONTINUOUS_ZOOM
            // gives the smallest (0.004096).
            double logTarget = LOG_LEVEL1_MAX - clampedZoom / MAX_CONTINUOUS_ZOOM * LOG_RANGE;

            int zoomLevel;
            double zoomScale;
            // Branches run from finest to coarsest ppb; the first one whose lower bound logTarget
            // reaches wins, so boundary values stay on the lower level.
            if (logTarget >= LOG_LEVEL1_BASE) {
                double progress = (logTarget - LOG_LEVEL1_MAX) / (LOG_LEVEL1_BASE - LOG_LEVEL1_MAX);
                progress = Math.max(0.0, Math.min(1.0, progress));
                zoomLevel = 1;
                // Scale falls linearly in progress, not in log, from 5 at LOG_LEVEL1_MAX to 1 at
                // LOG_LEVEL1_BASE.
                zoomScale = 5.0 - progress * 4.0;
            } else if (logTarget >= LOG_LEVEL1_MIN) {
                double progress = (logTarget - LOG_LEVEL1_BASE) / (LOG_LEVEL1_MIN - LOG_LEVEL1_BASE);
                progress = Math.max(0.0, Math.min(1.0, progress));
                zoomLevel = 1;
                // From scale 1 down to 0.2 as logTarget moves from base to min of level 1.
                zoomScale = 1.0 - progress * 0.8;
            } else if (logTarget >= LOG_LEVEL2_BASE) {
                double progress = (logTarget - LOG_LEVEL2_MAX) / (LOG_LEVEL2_BASE - LOG_LEVEL2_MAX);
                progress = Math.max(0.0, Math.min(1.0, progress));
                zoomLevel = 2;
                zoomScale = 5.0 - progress * 4.0;
            } else if (logTarget >= LOG_LEVEL2_MIN) {
                double progress = (logTarget - LOG_LEVEL2_BASE) / (LOG_LEVEL2_MIN - LOG_LEVEL2_BASE);
                progress = Math.max(0.0, Math.min(1.0, progress));
                zoomLevel = 2;
                zoomScale = 1.0 - progress * 0.8;
            } else if (logTarget >= LOG_LEVEL3_BASE) {
                double progress = (logTarget - LOG_LEVEL3_MAX) / (LOG_LEVEL3_BASE - LOG_LEVEL3_MAX);
                progress = Math.max(0.0, Math.min(1.0, progress));
                zoomLevel = 3;
                zoomScale = 5.0 - progress * 4.0;
            } else {
                double progress = (logTarget - LOG_LEVEL3_BASE) / (LOG_LEVEL3_MIN - LOG_LEVEL3_BASE);
                progress = Math.max(0.0, Math.min(1.0, progress));
                zoomLevel = 3;
                zoomScale = 1.0 - progress * 0.8;
            }

            // Final guard keeping the scale within 0.2..5 whichever branch ran.
            zoomScale = Math.max(MIN_ZOOM_SCALE, Math.min(MAX_ZOOM_SCALE, zoomScale));

            // The unclamped input is cached, so out-of-range values repeated later still hit the
            // cache.
            cachedContinuousZoom = continuousZoom;
            cachedZoomLevel = zoomLevel;
            cachedZoomScale = zoomScale;

            long durationNanos = System.nanoTime() - startNanos;
            totalNanos += durationNanos;
            long currentTime = System.currentTimeMillis();
            // Counters are reset at most once per LOG_INTERVAL_MS; nothing here reads them.
            if (currentTime - lastLogTime > LOG_INTERVAL_MS) {
                callCount = 0L;
                totalNanos = 0L;
                lastLogTime = currentTime;
            }

            return new double[]{zoomLevel, zoomScale};
        }

        /**
         * Convert zoom level and scale to continuous zoom value.
         * The inverse of continuousZoomToLevelAndScale, so a round trip gives the same pixelsPerBlock.
         *
         * @param zoomLevel Discrete zoom level (1, 2, or 3)
         * @param zoomScale Fractional zoom scale within the level (1/5 to 5)
         * @return Continuous zoom value (0.0 to MAX_CONTINUOUS_ZOOM)
         */
        public static double levelAndScaleToContinuousZoom(int zoomLevel, double zoomScale) {
            // Example: level 1 at scale 1 gives ppb 0.512, ln(2.56/0.512) = ln 5, and ln 5 / (4 ln
            // 5) * 16.8 = 4.2.
            double pixelsPerBlock = calculatePixelsPerBlockForLevel(zoomLevel, 1.0);
            // As in continuousZoomToLevelAndScale, the scale runs linearly across each half of the
            // level's log band: from 1 at its base up to 5, and down to 0.2 (each half is ln 5 wide).
            double logPixelsPerBlock = Math.log(pixelsPerBlock)
                    + (zoomScale - 1.0) / (zoomScale >= 1.0 ? 4.0 : 0.8) * Math.log(BLUEMAP_LOD_FACTOR);

            // Map log(pixelsPerBlock) to continuous zoom range
            // LOG_LEVEL1_MAX (level 1, scale 5, max ppb) = 0.0
            // LOG_LEVEL3_MIN (level 3, scale 1/5, min ppb) = MAX_CONTINUOUS_ZOOM
            // Higher ppb = lower continuous zoom (zoomed in)
            // Lower ppb = higher continuous zoom (zoomed out)
            double continuousZoom = (LOG_LEVEL1_MAX - logPixelsPerBlock) / LOG_RANGE * MAX_CONTINUOUS_ZOOM;

            // Clamp to valid range
            return Math.max(0.0, Math.min(MAX_CONTINUOUS_ZOOM, continuousZoom));
        }

        /**
         * Get the maximum continuous zoom value this zoom system supports.
         *
         * @return Maximum continuous zoom value
         */
        public static double getMaxZoom() {
            return MAX_CONTINUOUS_ZOOM;
        }

        public static double getMinZoom() {
            return 0.0;
        }

        // Adjust zoom by a number of steps
        public static double adjustZoom(double currentZoom, double amount) {
            // Example: currentZoom 4.2 with amount 3 gives 4.8; results are clamped to 0..16.8.
            double newZoom = currentZoom + amount * 0.2; // Each step moves continuous zoom by 0.2
            return Math.max(getMinZoom(), Math.min(getMaxZoom(), newZoom));
        }

        /**
         * Adjust zoom smoothly (for scroll events).
         * Changes continuous zoom linearly with the scroll amount.
         */
        public static double adjustZoomSmooth(double currentZoom, double scrollAmount) {
            double sensitivity = 0.15;

            // Example: scrollAmount 2 lowers continuous zoom by 0.3, moving toward larger ppb.
            double zoomDelta = -scrollAmount * sensitivity; // Negative because scroll up = zoom in
            double newZoom = currentZoom + zoomDelta;
            return Math.max(getMinZoom(), Math.min(getMaxZoom(), newZoom));
        }
    }
}
