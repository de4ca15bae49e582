package mc.ardacraft.ardaregions.server.tile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import mc.ardacraft.ardaregions.util.TileCoord;
import mc.ardacraft.ardaregions.util.TilePathUtils;

/**
 * Process-wide holder for preprocessed tiles, with an access-ordered LRU cache per zoom level 1 to
 * 3.
 */
public class ServerTileManager {
    private static ServerTileManager instance;
    
    private final String bluemapBasePath;
    private final File preprocessedTileDir;
    
    // LRU caches per zoom level
    private final Map<Integer, LinkedHashMap<String, byte[]>> lruCache = new ConcurrentHashMap<>();
    /**
     * This limit applies per zoom level, so up to 3000 tile arrays can stay in memory in total.
     */
    private static final int MAX_CACHE_SIZE = 1000;
    
    // Adjacent tile preloading
    private final ExecutorService preloadExecutor = Executors.newFixedThreadPool(
        Math.max(2, Runtime.getRuntime().availableProcessors() / 2),
        r -> {
            Thread t = new Thread(r, "ArdaRegions-TilePreloader");
            // Daemon threads keep the preloader from blocking JVM exit if shutdown is never
            // called.
            t.setDaemon(true);
            return t;
        }
    );
    private final Set<String> preloadingTiles = ConcurrentHashMap.newKeySet();
    
    // Cache for hasProcessedTiles check (to avoid repeated stat calls)
    private Boolean cachedHasProcessedTiles = null;
    private long cachedHasProcessedTilesTime = 0;
    /**
     * Disk scans happen at most once per 5 seconds unless invalidateProcessedTilesCache resets the
     * cached result.
     */
    private static final long HAS_PROCESSED_TILES_CACHE_DURATION_MS = 5000; // Cache for 5 seconds
    
    private ServerTileManager() {
        // Get Bluemap path, falling back to a relative default
        String basePath = TilePathUtils.getDefaultBluemapPath();
        Path testPath = Paths.get(basePath);
        if (!Files.exists(testPath)) {
            // This fallback is relative to the working directory and is used even if that path
            // does not exist either.
            basePath = "bluemap/web/maps/arda/tiles";
            testPath = Paths.get(basePath);
        }
        this.bluemapBasePath = basePath;
        
        // Preprocessed tiles are stored in the ardaregions folder under the current working directory
        this.preprocessedTileDir = new File(System.getProperty("user.dir"), "ardaregions");
        
        // Initialize LRU caches for each zoom level
        for (int zoom = 1; zoom <= 3; zoom++) {
            // accessOrder=true makes get() move an entry to the back, so removeEldestEntry drops
            // the least recently used tile.
            lruCache.put(zoom, new LinkedHashMap<String, byte[]>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
                    return size() > MAX_CACHE_SIZE;
                }
            });
        }
        
        prewarmCache();
    }
    
    private void prewarmCache() {
    }
    
    public static ServerTileManager getInstance() {
        // Lazy creation is unsynchronized; two threads calling at the same time could each build a
        // manager.
        if (instance == null) {
            instance = new ServerTileManager();
        }
        return instance;
    }
    
    /**
     * Load a processed tile from disk.
     * Only supports preprocessed tiles - source tiles are not used for rendering.
     * 
     * @return RGBA bytes or null if tile doesn't exist
     */
    public byte[] loadTile(TileCoord coord) {
        String cacheKey = coord.getCacheKey();
        
        // Check LRU cache first
        LinkedHashMap<String, byte[]> zoomCache = lruCache.get(coord.zoom());
        // A zoom level outside 1 to 3 has no cache map, so every call for it goes to disk.
        if (zoomCache != null) {
            // LinkedHashMap in access order changes on get(), so reads also need the lock.
            synchronized (zoomCache) {
                byte[] cached = zoomCache.get(cacheKey);
                if (cached != null) {
                    // The cached array itself is returned, so callers share it with the cache and
                    // with each other.
                    return cached;
                }
            }
        }
        
        // Only support preprocessed tiles - source tiles are not used for rendering
        ServerTileProcessor.ProcessedTileData processed = loadProcessedTile(coord);
        if (processed != null) {
            byte[] data = processed.rgbaData;
            cacheTile(coord, data);
            return data;
        }
        
        // Missing or unreadable tiles are not cached, so each request for them hits the disk
        // again.
        return null;
    }
    
    /**
     * Check if any processed tiles exist on this server.
     * Uses caching to avoid repeated file system checks.
     * Still checks for actual files to handle processing progress, but caches the result.
     * 
     * @return true if at least one processed tile file exists
     */
    public boolean hasProcessedTiles() {
        long now = System.currentTimeMillis();
        
        // Check cache first
        if (cachedHasProcessedTiles != null && 
            (now - cachedHasProcessedTilesTime) < HAS_PROCESSED_TILES_CACHE_DURATION_MS) {
            return cachedHasProcessedTiles;
        }
        
        // Cache expired or missing, check file system
        File tilesDir = new File(preprocessedTileDir, "tiles");
        if (!tilesDir.exists() || !tilesDir.isDirectory()) {
            cachedHasProcessedTiles = false;
            cachedHasProcessedTilesTime = now;
            return false;
        }
        
        // Quick check: see if any .tile files exist in any zoom level
        // Only check zoom levels 1-3
        for (int zoom = 1; zoom <= 3; zoom++) {
            File zoomDir = new File(tilesDir, String.valueOf(zoom));
            if (zoomDir.exists() && zoomDir.isDirectory()) {
                File[] files = zoomDir.listFiles();
                if (files != null && files.length > 0) {
                    // Found at least one subdirectory, check if it has .tile files
                    for (File file : files) {
                        // Only the layout tiles/<zoom>/<x>/<z>.tile is searched; .tile files
                        // placed directly in a zoom folder are not counted.
                        if (file.isDirectory()) {
                            File[] subFiles = file.listFiles();
                            if (subFiles != null) {
                                for (File subFile : subFiles) {
                                    if (subFile.isFile() && subFile.getName().endsWith(".tile")) {
                                        // Found at least one .tile file
                                        cachedHasProcessedTiles = true;
                                        cachedHasProcessedTilesTime = now;
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // No tile files found, cache negative result
        cachedHasProcessedTiles = false;
        cachedHasProcessedTilesTime = now;
        return false;
    }
    
    /**
     * Invalidate the cache for hasProcessedTiles check.
     * Call this when tiles are added/removed/processed.
     */
    public void invalidateProcessedTilesCache() {
        // Resetting to null forces the next hasProcessedTiles call to scan the disk.
        cachedHasProcessedTiles = null;
        cachedHasProcessedTilesTime = 0;
    }
    
    /**
     * Load a processed tile from disk (our format).
     */
    public ServerTileProcessor.ProcessedTileData loadProcessedTile(TileCoord coord) {
        try {
            File tileFile = new File(preprocessedTileDir, 
                "tiles/" + coord.zoom() + "/" + coord.x() + "/" + coord.z() + ".tile");
            if (!tileFile.exists()) return null;
            
            // Read processed format (gzipped)
            try (FileInputStream fis = new FileInputStream(tileFile);
                 GZIPInputStream gzis = new GZIPInputStream(fis);
                 DataInputStream dis = new DataInputStream(gzis)) {
                
                // Read width and height
                int width = dis.readInt();
                int height = dis.readInt();
                
                // Read the remaining RGBA data into a buffer sized for the expected length
                int expectedSize = width * height * 4;
                ByteArrayOutputStream baos = new ByteArrayOutputStream(expectedSize);
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = dis.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
                byte[] rgbaData = baos.toByteArray();
                
                return new ServerTileProcessor.ProcessedTileData(width, height, rgbaData);
            }
        } catch (IOException e) {
            // A missing, truncated or corrupt gzip file is treated the same as an absent tile.
            return null;
        }
    }
    
    /**
     * Load multiple tiles (batch operation).
     */
    public Map<TileCoord, byte[]> loadTiles(int minTileX, int maxTileX, int minTileZ, int maxTileZ, int zoom) {
        Map<TileCoord, byte[]> tiles = new HashMap<>();
        
        for (int x = minTileX; x <= maxTileX; x++) {
            for (int z = minTileZ; z <= maxTileZ; z++) {
                TileCoord coord = new TileCoord(x, z, zoom);
                byte[] data = loadTile(coord);
                // Missing tiles are stored as null values, so the map always has one key per
                // coordinate in the range.
                tiles.put(coord, data);
            }
        }
        
        return tiles;
    }
    
    private void cacheTile(TileCoord coord, byte[] data) {
        String cacheKey = coord.getCacheKey();
        // Tiles with a zoom outside 1 to 3 are silently not cached.
        LinkedHashMap<String, byte[]> lru = lruCache.get(coord.zoom());
        if (lru != null) {
            synchronized (lru) {
                lru.put(cacheKey, data);
            }
        }
    }
    
    public void clearCache(int zoom) {
        LinkedHashMap<String, byte[]> cache = lruCache.get(zoom);
        if (cache != null) {
            synchronized (cache) {
                cache.clear();
            }
        }
    }
    
    public void clearAllCaches() {
        for (LinkedHashMap<String, byte[]> cache : lruCache.values()) {
            synchronized (cache) {
                cache.clear();
            }
        }
    }
    
    public String getBluemapBasePath() {
        return bluemapBasePath;
    }
    
    /**
     * Preload adjacent tiles in the background.
     * Preloads tiles in a radius of 2 (5x5 grid) around the given coordinate.
     * Only preloads processed tiles (not source tiles).
     * 
     * @param centerCoord The center tile coordinate
     */
    private void preloadAdjacentTiles(TileCoord centerCoord) {
        // Skip preloading for zoom levels above 2
        if (centerCoord.zoom() > 2) {
            return;
        }
        
        // Only preload if we have processed tiles (source tiles are not supported)
        if (!hasProcessedTiles()) {
            return;
        }
        
        // Submit preload task to background executor
        preloadExecutor.submit(() -> {
            int radius = 2; // Preload 5x5 grid (center + 2 in each direction)
            int preloaded = 0;
            
            // Preload in rings around the center
            for (int r = 1; r <= radius; r++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Only preload the ring perimeter (to avoid duplicate work)
                        if (Math.abs(dx) == r || Math.abs(dz) == r) {
                            TileCoord adjacentCoord = new TileCoord(
                                centerCoord.x() + dx,
                                centerCoord.z() + dz,
                                centerCoord.zoom()
                            );
                            
                            String cacheKey = adjacentCoord.getCacheKey();
                            
                            // Skip if already preloading or already cached
                            if (preloadingTiles.contains(cacheKey)) {
                                continue;
                            }
                            
                            LinkedHashMap<String, byte[]> zoomCache = lruCache.get(adjacentCoord.zoom());
                            if (zoomCache != null) {
                                synchronized (zoomCache) {
                                    if (zoomCache.containsKey(cacheKey)) {
                                        continue; // Already cached
                                    }
                                }
                            }
                            
                            // Mark as preloading
                            preloadingTiles.add(cacheKey);
                            
                            try {
                                // Load tile in background (only processed tiles)
                                ServerTileProcessor.ProcessedTileData processed = loadProcessedTile(adjacentCoord);
                                
                                if (processed != null) {
                                    preloaded++;
                                }
                            } finally {
                                // The key is removed in finally so a failed load cannot leave it
                                // blocked.
                                preloadingTiles.remove(cacheKey);
                            }
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Shutdown the preload executor.
     */
    public void shutdown() {
        preloadExecutor.shutdown();
        try {
            // Queued preload tasks get 5 seconds before being interrupted.
            if (!preloadExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                preloadExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            preloadExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
