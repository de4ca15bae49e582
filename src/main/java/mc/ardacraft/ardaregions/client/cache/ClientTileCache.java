package mc.ardacraft.ardaregions.client.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mc.ardacraft.ardaregions.util.TileCoord;

import net.minecraft.class_1011;
import net.minecraft.class_2960;

/**
 * Client-side cache for map tile images and texture identifiers.
 * Stores loaded tiles to avoid re-requesting from server.
 * Implements LRU eviction to prevent unlimited memory growth.
 */
public class ClientTileCache {

    /**
     * Holds the texture ids that mark a tile as cached. hasTile, getCacheSize and getTextureCount
     * all read this map; LRU eviction drops the id together with the image and the LRU entry, so
     * an evicted tile counts as missing and is requested again.
     */
    private final Map<String, class_2960> textureCache = new ConcurrentHashMap<>();
    /**
     * Each image is closed before it leaves this map (replacement, removal, eviction or clear),
     * because closing is what releases its native memory.
     */
    private final Map<String, class_1011> imageCache = new ConcurrentHashMap<>();
    private final Set<String> loadingTiles = ConcurrentHashMap.newKeySet();
    /**
     * Start times are kept in step with loadingTiles: markLoading, putTile, removeTile, clear and
     * the timeout paths always add or remove a key in both.
     */
    private final Map<String, Long> loadingStartTime = new ConcurrentHashMap<>();

    // Timeout for tiles that remain in loading state too long (10 seconds)
    private static final long LOADING_TIMEOUT_MS = 10000;

    // LRU cache - automatically evicts oldest entries when max size is reached
    private final LinkedHashMap<String, class_2960> lruCache = new LinkedHashMap<>(16, 0.75f, true) {
        // Runs after every put into lruCache. Callers hold the lruCache lock for that put, so
        // eviction happens under the same lock.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, class_2960> eldest) {
            // The map is in access order, so the eldest entry is the least recently read or
            // written. Once a 2001st distinct key arrives, that entry is evicted.
            if (size() > 2000) {
                // Release the image of the evicted tile
                String key = eldest.getKey();
                // The texture id goes with the image, so the tile no longer reads as cached.
                textureCache.remove(key);
                class_1011 image = imageCache.remove(key);
                if (image != null) {
                    image.close();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Check if a tile exists in cache.
     *
     * @param coord The tile coordinate
     * @return True if the tile is cached
     */
    public boolean hasTile(TileCoord coord) {
        return textureCache.containsKey(coord.getCacheKey());
    }

    /**
     * Check if a tile is currently being loaded.
     * Handles timeout for tiles stuck in loading state.
     *
     * @param coord The tile coordinate
     * @return True if tile is in loading state
     */
    public boolean isLoading(TileCoord coord) {
        String key = coord.getCacheKey();

        // A tile counts as loading only while its key is in loadingTiles. The start time alone has
        // no effect.
        if (!loadingTiles.contains(key)) {
            return false;
        }

        // Check for timeout - if loading too long, clear it so it can be retried
        Long startTime = loadingStartTime.get(key);
        // The check uses a strict greater-than, so a tile marked at time t is still loading at
        // t+10000 ms and is cleared from t+10001 ms. A missing start time never times out.
        if (startTime != null && System.currentTimeMillis() - startTime > LOADING_TIMEOUT_MS) {
            loadingTiles.remove(key);
            loadingStartTime.remove(key);
            return false;
        }

        return true;
    }

    /**
     * Get a texture from cache.
     *
     * @param coord The tile coordinate
     * @return The texture identifier, or null if not cached
     */
    public class_2960 getTexture(TileCoord coord) {
        String key = coord.getCacheKey();
        class_2960 texture = textureCache.get(key);

        // Only hits refresh recency. A miss never adds a key, so reading cannot grow the LRU map.
        if (texture != null) {
            // Update LRU cache to mark as recently used
            synchronized (lruCache) {
                lruCache.put(key, texture);
            }
        }

        return texture;
    }

    /**
     * Put a tile into the cache.
     *
     * @param coord      The tile coordinate
     * @param image      The tile image
     * @param textureId  The texture identifier
     */
    public void putTile(TileCoord coord, class_1011 image, class_2960 textureId) {
        String key = coord.getCacheKey();

        // Close and replace existing image if re-requesting
        class_1011 oldImage = imageCache.remove(key);
        // Passing the same image object twice must not close it, because it is about to be stored
        // again.
        if (oldImage != null && oldImage != image) {
            oldImage.close();
        }

        // Storing the tile also ends its loading state, so a later isLoading returns false without
        // waiting for the timeout.
        imageCache.put(key, image);
        textureCache.put(key, textureId);
        loadingTiles.remove(key);
        loadingStartTime.remove(key);

        // Update LRU cache
        synchronized (lruCache) {
            // This put can trigger eviction, and the tile just added is the newest entry, so it is
            // never the one evicted.
            lruCache.put(key, textureId);
        }
    }

    /**
     * Mark a tile as loading.
     *
     * @param coord The tile coordinate
     */
    public void markLoading(TileCoord coord) {
        String key = coord.getCacheKey();
        // If the tile is already loading, marking it again restarts its timeout clock.
        loadingTiles.add(key);
        loadingStartTime.put(key, System.currentTimeMillis());
    }

    /**
     * Remove a tile from cache.
     *
     * @param coord The tile coordinate
     */
    public void removeTile(TileCoord coord) {
        String key = coord.getCacheKey();
        textureCache.remove(key);
        loadingTiles.remove(key);
        loadingStartTime.remove(key);

        // Close the image to free its native memory
        class_1011 image = imageCache.remove(key);
        if (image != null) {
            // The image is closed after it leaves the map, so no other lookup in this class can
            // return a closed image.
            image.close();
        }

        // Remove from LRU cache
        synchronized (lruCache) {
            lruCache.remove(key);
        }
    }

    /**
     * Clear all cached tiles.
     */
    public void clear() {
        // Close all images to free their native memory
        for (class_1011 image : imageCache.values()) {
            // Images are closed before the maps are cleared. The loop goes over the live view of
            // the concurrent map.
            image.close();
        }
        textureCache.clear();
        imageCache.clear();
        loadingTiles.clear();
        loadingStartTime.clear();
        synchronized (lruCache) {
            lruCache.clear();
        }
    }

    /**
     * Get the number of cached tiles.
     *
     * @return The cache size
     */
    public int getCacheSize() {
        // This returns the same value as getTextureCount. It counts texture ids.
        return textureCache.size();
    }

    /**
     * Get the number of cached textures.
     *
     * @return The texture count
     */
    public int getTextureCount() {
        return textureCache.size();
    }

    /**
     * Clears all timed-out loading tiles, allowing them to be retried.
     *
     * @return The number of tiles that were cleared from loading state
     */
    public int clearTimedOutTiles() {
        int cleared = 0;
        // One timestamp is taken for the whole sweep, so every tile is judged against the same
        // moment.
        long now = System.currentTimeMillis();

        // Iterate over a copy while removing from the set
        for (String key : new ArrayList<>(loadingTiles)) {
            Long startTime = loadingStartTime.get(key);
            // Uses the same strict 10000 ms rule as isLoading. The returned count covers only the
            // tiles removed by this call.
            if (startTime != null && now - startTime > LOADING_TIMEOUT_MS) {
                loadingTiles.remove(key);
                loadingStartTime.remove(key);
                cleared++;
            }
        }

        return cleared;
    }
}
