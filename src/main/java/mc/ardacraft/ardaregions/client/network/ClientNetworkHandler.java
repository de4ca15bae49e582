package mc.ardacraft.ardaregions.client.network;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.cache.ClientTileCache;
import mc.ardacraft.ardaregions.client.screen.RegionMapScreen;
import mc.ardacraft.ardaregions.config.MapImageLayer;
import mc.ardacraft.ardaregions.config.MapLayersConfig;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.network.DiscoveryNotificationPayload;
import mc.ardacraft.ardaregions.network.DiscoveryUpdatePayload;
import mc.ardacraft.ardaregions.network.EditorViewOptionsPayload;
import mc.ardacraft.ardaregions.network.GameplayRegionsPayload;
import mc.ardacraft.ardaregions.network.MapLayersConfigPayload;
import mc.ardacraft.ardaregions.network.MapUiFeedbackPayload;
import mc.ardacraft.ardaregions.network.PermissionCheckPayload;
import mc.ardacraft.ardaregions.network.PermissionCheckResponsePayload;
import mc.ardacraft.ardaregions.network.RegionDataSyncPayload;
import mc.ardacraft.ardaregions.network.RegionPackets;
import mc.ardacraft.ardaregions.network.RequestTilePacket;
import mc.ardacraft.ardaregions.network.TileAvailabilityPayload;
import mc.ardacraft.ardaregions.network.TileDataPacket;
import mc.ardacraft.ardaregions.util.TileCoord;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_310;

/**
 * Handles network events for client-side
 */
public class ClientNetworkHandler {
    // Async tile processing executor - uses most available CPU cores
    // This prevents blocking the render thread when processing many tiles
    private static final ExecutorService TILE_PROCESSOR = Executors.newFixedThreadPool(
        Math.max(2, Runtime.getRuntime().availableProcessors() - 1),
        r -> {
            // Daemon threads, so the tile pool never keeps the JVM alive when the game exits.
            Thread t = new Thread(r, "ArdaRegions-TileProcessor");
            t.setDaemon(true);
            return t;
        }
    );

    // Pre-processed tile data ready for texture registration
    private static final BlockingQueue<ProcessedTile> TEXTURE_REGISTRATION_QUEUE = new LinkedBlockingQueue<>();
    private static final AtomicInteger PENDING_TILES = new AtomicInteger(0);

    /**
     * argbData is already packed in NativeImage order (0xAABBGGRR), row-major, width*height
     * entries.
     */
    private record ProcessedTile(TileCoord coord, int[] argbData, int width, int height, net.minecraft.class_2960 identifier) {}

    /** v2 chunked {@link RegionDataSyncPayload} assembly. */
    private static Map<String, Region> regionSyncV2Accum;

    /**
     * The v2 fields below hold one in-progress chunked sync. A total or next index of -1 and a
     * null accumulator mean no assembly is in progress.
     */
    private static Set<String> regionSyncV2Discovered;

    private static String regionSyncV2ViewDb = "";

    private static String regionSyncV2ViewWorld = "";

    private static int regionSyncV2TotalChunks = -1;

    private static int regionSyncV2NextChunkIndex = -1;

    public static void register() {
        // Handle region data sync (single S2C packet; v1 legacy decode or v2 chunked)
        ClientPlayNetworking.registerGlobalReceiver(RegionPackets.REGION_DATA_SYNC, (client, handler, buf, responseSender) -> {
            // Runs on the network thread. The v2 chunk state is changed only here, and only the
            // finished payload is handed to the client thread.
            handleIncomingRegionSync(buf, client);
        });

        // Handle discovery update
        ClientPlayNetworking.registerGlobalReceiver(RegionPackets.DISCOVERY_UPDATE, (client, handler, buf, responseSender) -> {
            DiscoveryUpdatePayload payload = DiscoveryUpdatePayload.read(buf);
            client.execute(() -> {
                handleDiscoveryUpdate(payload);
            });
        });
        
        // Handle tile data response
        ClientPlayNetworking.registerGlobalReceiver(RegionPackets.TILE_DATA, (client, handler, buf, responseSender) -> {
            // A tile packet that fails to decode is dropped with no state change, so no tile is
            // marked loading for it.
            try {
                TileDataPacket payload = TileDataPacket.read(buf);
                handleTileData(payload);
            } catch (IOException e) {
            }
        });
        
        // Handle tile availability response
        ClientPlayNetworking.registerGlobalReceiver(RegionPackets.TILE_AVAILABILITY, (client, handler, buf, responseSender) -> {
            TileAvailabilityPayload payload = TileAvailabilityPayload.read(buf);
            client.execute(() -> {
                handleTileAvailability(payload);
            });
        });
        
        // Handle map layer configuration from server
        ClientPlayNetworking.registerGlobalReceiver(RegionPackets.MAP_LAYERS_CONFIG, (client, handler, buf, responseSender) -> {
            List<MapImageLayer> layers = MapLayersConfigPayload.read(buf);
            client.execute(() -> {
                handleMapLayersConfig(layers);
            });
        });

        // Admin editor view switcher list
        ClientPlayNetworking.registerGlobalReceiver(RegionPackets.EDITOR_VIEW_OPTIONS, (client, handler, buf, responseSender) -> {
            EditorViewOptionsPayload payload = EditorViewOptionsPayload.read(buf);
            client.execute(() -> handleEditorViewOptions(payload));
        });

        // Register permission check response handler
        ClientPlayNetworking.registerGlobalReceiver(RegionPackets.PERMISSION_CHECK_RESPONSE, (client, handler, buf, responseSender) -> {
            PermissionCheckResponsePayload payload = PermissionCheckResponsePayload.read(buf);
            client.execute(() -> {
                handlePermissionCheckResponse(payload);
            });
        });

        // Gameplay regions sync
        ClientPlayNetworking.registerGlobalReceiver(RegionPackets.GAMEPLAY_REGIONS_SYNC, (client, handler, buf, responseSender) -> {
            Map<String, Region> gameplay = GameplayRegionsPayload.read(buf);
            client.execute(() -> ArdaRegionsClient.getRegionManager().applyGameplayRegions(gameplay));
        });

        ClientPlayNetworking.registerGlobalReceiver(RegionPackets.MAP_UI_FEEDBACK, (client, handler, buf, responseSender) -> {
            MapUiFeedbackPayload payload = MapUiFeedbackPayload.read(buf);
            client.execute(() -> RegionMapScreen.onServerMapUiFeedback(payload));
        });

        // An availability check the last connection never answered is dropped on joining, so the
        // next check is sent instead of being chained onto it.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(() -> availabilityCallback = null));
    }

    /**
     * Returns to the idle state. Every path that abandons or completes an assembly must call this,
     * or a later chunk 0 would merge with stale data.
     */
    private static void resetRegionSyncV2State() {
        regionSyncV2Accum = null;
        regionSyncV2Discovered = null;
        regionSyncV2ViewDb = "";
        regionSyncV2ViewWorld = "";
        regionSyncV2TotalChunks = -1;
        regionSyncV2NextChunkIndex = -1;
    }

    private static void handleIncomingRegionSync(class_2540 buf, class_310 client) {
        // Mark before peeking at the first int, so a v1 packet can be rewound and read whole.
        buf.markReaderIndex();
        int first = buf.readInt();
        // Leading marker int identifies the v2 chunked format
        if (first == RegionDataSyncPayload.SYNC_V2_MARKER) {
            handleRegionSyncV2(buf, client);
            return;
        }
        buf.resetReaderIndex();
        // A v1 sync replaces everything, so any half-built v2 assembly is dropped.
        resetRegionSyncV2State();
        RegionDataSyncPayload payload = RegionDataSyncPayload.read(buf);
        client.execute(() -> handleRegionDataSync(payload));
    }

    private static void handleRegionSyncV2(class_2540 buf, class_310 client) {
        int totalChunks = buf.readInt();
        int chunkIndex = buf.readInt();
        // Chunk 0 always starts a new assembly, discarding any partial one. Only chunk 0 carries
        // the discovery block and the view db and world strings.
        if (chunkIndex == 0) {
            regionSyncV2Accum = new HashMap<>();
            regionSyncV2Discovered = RegionDataSyncPayload.readDiscoveryBlock(buf);
            regionSyncV2ViewDb = buf.method_19772();
            regionSyncV2ViewWorld = buf.method_19772();
            regionSyncV2TotalChunks = totalChunks;
            regionSyncV2NextChunkIndex = 0;
        } else {
            // Later chunks must arrive strictly in sequence with the same total. On any mismatch
            // the whole assembly is dropped, and nothing is applied until a new chunk 0 arrives.
            if (regionSyncV2Accum == null || chunkIndex != regionSyncV2NextChunkIndex || totalChunks != regionSyncV2TotalChunks) {
                System.err.println("[ArdaRegions] Region sync v2 chunk out of order; discarding.");
                resetRegionSyncV2State();
                return;
            }
        }
        // Region keys repeated across chunks keep the value from the later chunk.
        int n = buf.readInt();
        for (int j = 0; j < n; j++) {
            Map.Entry<String, Region> e = RegionDataSyncPayload.readRegionEntry(buf);
            regionSyncV2Accum.put(e.getKey(), e.getValue());
        }
        regionSyncV2NextChunkIndex++;
        // The last index is totalChunks - 1. With total 3, chunks 0, 1, 2 complete the sync on 2.
        // With total 1, chunk 0 completes it at once.
        if (chunkIndex == totalChunks - 1) {
            // Copies are taken because the reset below nulls the fields the lambda would otherwise
            // reach.
            RegionDataSyncPayload done = new RegionDataSyncPayload(
                    new HashMap<>(regionSyncV2Accum),
                    new HashSet<>(regionSyncV2Discovered),
                    regionSyncV2ViewDb,
                    regionSyncV2ViewWorld);
            resetRegionSyncV2State();
            client.execute(() -> handleRegionDataSync(done));
        }
    }

    private static void handleRegionDataSync(RegionDataSyncPayload payload) {
        ArdaRegionsClient.getRegionManager().syncRegionData(payload.regions(), payload.discoveredRegions(),
                payload.viewDatabaseKey(), payload.viewWorld());
    }

    private static void handleDiscoveryUpdate(DiscoveryUpdatePayload payload) {
        ArdaRegionsClient.getRegionManager().updateDiscoveredRegions(payload.discoveredRegions());
    }
    
    /**
     * Called directly on the network thread, not through client.execute. The heavy pixel work is
     * pushed to TILE_PROCESSOR, and textures are made later by processTextureQueue.
     */
    private static void handleTileData(TileDataPacket packet) {
        ClientTileCache cache = ArdaRegionsClient.getGlobalTileCache();

        
        // Handle unavailable tiles - still require at least one tile to mark as available
        if (packet.tiles() == null || packet.tiles().isEmpty()) {
            // No tiles at all? Then it's definitely unavailable
            RegionMapScreen.setTilesAvailable(false);
            // A null or empty tile list is read as "server has no tiles", and the map screen is
            // told so.
            setTilesUnavailable();
            return;
        }
        
        // At least one tile was received, so tiles are available
        RegionMapScreen.setTilesAvailable(true);

        // Reset unavailable flag
        resetTilesUnavailable();

        // Filter and collect tiles to process
        List<TileDataPacket.TileData> tilesToProcess = new ArrayList<>();
        AtomicInteger skipped = new AtomicInteger(0);

        for (TileDataPacket.TileData tileData : packet.tiles()) {
            // Validate data
            if (tileData.rgbaData() == null || tileData.rgbaData().length == 0) {
                skipped.incrementAndGet();
                continue;
            }

            TileCoord coord = new TileCoord(tileData.x(), tileData.z(), tileData.zoom());

            // Skip if already cached
            if (cache.hasTile(coord)) {
                skipped.incrementAndGet();
                continue;
            }

            // Mark as loading
            cache.markLoading(coord);
            tilesToProcess.add(tileData);
        }

        if (tilesToProcess.isEmpty()) {
            return;
        }

        // Process tiles asynchronously in batches
        AtomicInteger processed = new AtomicInteger(0);
        AtomicInteger errors = new AtomicInteger(0);

        // Split into batches for parallel processing
        int batchSize = Math.max(10, Math.min(50, tilesToProcess.size() / 4));
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (int i = 0; i < tilesToProcess.size(); i += batchSize) {
            int startIdx = i;
            int endIdx = Math.min(i + batchSize, tilesToProcess.size());
            List<TileDataPacket.TileData> batch = tilesToProcess.subList(startIdx, endIdx);

            CompletableFuture<Void> batchFuture = CompletableFuture.runAsync(() -> {
                for (TileDataPacket.TileData tileData : batch) {
                    try {
                        TileCoord coord = new TileCoord(tileData.x(), tileData.z(), tileData.zoom());

                        // Validate data size
                        int expectedSize = tileData.width() * tileData.height() * 4; // RGBA
                        byte[] rgbaData = tileData.rgbaData();

                        if (rgbaData.length != expectedSize) {
                            cache.removeTile(coord);
                            errors.incrementAndGet();
                            continue;
                        }

                        // Pre-process pixel data off the render thread
                        // Convert RGBA bytes to packed int pixels for NativeImage
                        int width = tileData.width();
                        int height = tileData.height();
                        int totalPixels = width * height;
                        int[] argbData = new int[totalPixels];

                        for (int pixelIdx = 0; pixelIdx < totalPixels; pixelIdx++) {
                            int byteIndex = pixelIdx * 4;
                            int r = rgbaData[byteIndex] & 0xFF;
                            int g = rgbaData[byteIndex + 1] & 0xFF;
                            int b = rgbaData[byteIndex + 2] & 0xFF;
                            int a = rgbaData[byteIndex + 3] & 0xFF;
                            // NativeImage uses ABGR format: 0xAABBGGRR
                            argbData[pixelIdx] = (a << 24) | (b << 16) | (g << 8) | r;
                        }

                        // Create texture identifier
                        String textureId = "ardaregions:tile_" + coord.getCacheKey();
                        // One texture id per cache key, so re-registering the same coord replaces
                        // that texture.
                        net.minecraft.class_2960 identifier = new net.minecraft.class_2960(textureId);

                        // Queue for texture registration on main thread
                        TEXTURE_REGISTRATION_QUEUE.offer(
                            new ProcessedTile(coord, argbData, width, height, identifier)
                        );

                        processed.incrementAndGet();

                    } catch (Exception e) {
                        // Any failure still clears the loading mark so the tile can be requested
                        // again.
                        try {
                            TileCoord coord = new TileCoord(tileData.x(), tileData.z(), tileData.zoom());
                            cache.removeTile(coord);
                        } catch (Exception cleanupError) {
                            // Ignore cleanup errors
                        }
                        errors.incrementAndGet();
                    }
                }
            }, TILE_PROCESSOR);

            futures.add(batchFuture);
        }

        // Chain a no-op stage after all batches
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .thenRunAsync(() -> {
                // Processing complete
            }, TILE_PROCESSOR);
    }

    /**
     * Process the texture registration queue on the main thread.
     */
    public static void processTextureQueue() {
        // Drains the whole queue in one call.
        processTextureQueueLimited(Integer.MAX_VALUE);
    }

    /**
     * Process a limited number of textures per frame to maintain smooth rendering.
     * @param maxTextures Maximum textures to process this frame
     */
    public static void processTextureQueueLimited(int maxTextures) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        int processedThisFrame = 0;

        // Stops after maxTextures successful registrations. Failed tiles are not counted toward
        // the limit.
        while (processedThisFrame < maxTextures && !TEXTURE_REGISTRATION_QUEUE.isEmpty()) {
            ProcessedTile processedTile = TEXTURE_REGISTRATION_QUEUE.poll();
            if (processedTile == null) break;

            try {
                // Create NativeImage from pre-processed pixel data
                // This is fast because pixel conversion was done off-thread
                net.minecraft.class_1011 image = new net.minecraft.class_1011(
                    net.minecraft.class_1011.class_1012.field_4997,
                    processedTile.width(),
                    processedTile.height(),
                    false
                );

                int[] argbData = processedTile.argbData();
                int width = processedTile.width();
                int height = processedTile.height();

                // Set pixels from pre-processed array
                int pixelIndex = 0;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Row-major fill, matching the order used when argbData was packed.
                        image.method_4305(x, y, argbData[pixelIndex++]);
                    }
                }

                // Register texture
                net.minecraft.class_1043 texture = new net.minecraft.class_1043(image);
                // Registration must happen on the render/main thread, which is why this runs from
                // the queue rather than in the worker.
                client.method_1531().method_4616(processedTile.identifier(), texture);

                // Add to cache
                ArdaRegionsClient.getGlobalTileCache().putTile(
                    processedTile.coord(),
                    image,
                    processedTile.identifier()
                );

                processedThisFrame++;

            } catch (Exception e) {
                // On failure the tile is removed from the cache, so it counts as missing and can
                // be fetched again.
                ArdaRegionsClient.getGlobalTileCache().removeTile(processedTile.coord());
            }
        }
    }
    
    /**
     * The notification is silently skipped when the server has not registered the channel.
     */
    public static void sendDiscoveryNotification(String regionId, long timestamp) {
        if (ClientPlayNetworking.canSend(RegionPackets.DISCOVERY_NOTIFICATION)) {
            DiscoveryNotificationPayload payload = new DiscoveryNotificationPayload(regionId, timestamp);
            class_2540 buf = new class_2540(Unpooled.buffer());
            DiscoveryNotificationPayload.write(buf, payload);
            ClientPlayNetworking.send(RegionPackets.DISCOVERY_NOTIFICATION, buf);
        }
    }
    
    // Track if tiles are unavailable on server
    private static boolean tilesUnavailable = false;
    
    /**
     * Request tiles from server for specified region and zoom level, without priority.
     */
    public static void requestTiles(int minTileX, int maxTileX, int minTileZ, int maxTileZ,
                                    int zoom, List<TileCoord> existingTiles) {
        requestTiles(minTileX, maxTileX, minTileZ, maxTileZ, zoom, existingTiles, false);
    }

    /**
     * Request tiles from server with optional priority.
     */
    public static void requestTiles(int minTileX, int maxTileX, int minTileZ, int maxTileZ,
                                    int zoom, List<TileCoord> existingTiles, boolean priority) {
        // Only send if the server accepts the tile request channel
        if (ClientPlayNetworking.canSend(RegionPackets.REQUEST_TILES)) {
            RequestTilePacket packet = new RequestTilePacket(minTileX, maxTileX, minTileZ, maxTileZ, zoom,
                new HashSet<>(existingTiles), priority);
            class_2540 buf = new class_2540(Unpooled.buffer());
            RequestTilePacket.write(buf, packet);
            ClientPlayNetworking.send(RegionPackets.REQUEST_TILES, buf);
        }
    }
    
    /**
     * Mark tiles as unavailable on the server
     * Called when a tile data response contains no tiles
     */
    public static void setTilesUnavailable() {
        tilesUnavailable = true;
        RegionMapScreen.setTilesAvailable(false);
    }
    
    /**
     * Reset the tiles unavailable flag
     */
    public static void resetTilesUnavailable() {
        tilesUnavailable = false;
    }
    
    /**
     * At most one availability request is in flight. Callers arriving meanwhile are chained onto
     * it. Joining a server drops it.
     */
    private static Consumer<Boolean> availabilityCallback = null;

    /**
     * Ask the server whether the map can be opened. The callback receives the server's answer.
     * If no server channel, the callback receives false.
     * 
     * @param callback Callback to invoke with result, or null if no callback needed
     */
    public static void checkTileAvailability(Consumer<Boolean> callback) {
        // If we already have a pending callback, chain the new one to it
        if (availabilityCallback != null) {
            Consumer<Boolean> previousCallback = availabilityCallback;
            availabilityCallback = (available) -> {
                previousCallback.accept(available);
                if (callback != null) {
                    callback.accept(available);
                }
            };
            return;
        }
        
        // Check if we can send - if not, immediately invoke callback with false
        if (ClientPlayNetworking.canSend(RegionPackets.CHECK_TILE_AVAILABILITY)) {
            // Store callback for when response comes back
            availabilityCallback = callback;
            class_2540 buf = new class_2540(Unpooled.buffer());
            ClientPlayNetworking.send(RegionPackets.CHECK_TILE_AVAILABILITY, buf);
        } else {
            // Network channel not available - immediately invoke callback with false
            if (callback != null) {
                callback.accept(false);
            }
        }
    }
    
    private static void handleTileAvailability(TileAvailabilityPayload payload) {
        RegionMapScreen.setServerMapCapabilities(payload.tilesReady(), payload.imageLayersAvailable(), payload.imageLayerCount());
        RegionMapScreen.setTilesAvailable(payload.tilesReady());
        
        // Invoke callback if we have one
        Consumer<Boolean> callback = availabilityCallback;
        availabilityCallback = null;
        if (callback != null) {
            try {
                // The callback gets canOpenMap, not tilesReady. Exceptions from callbacks are
                // swallowed, so they cannot break packet handling.
                callback.accept(payload.canOpenMap());
            } catch (Exception e) {
            }
        }
    }
    
    private static void handleMapLayersConfig(List<MapImageLayer> layers) {
        MapLayersConfig cfg = MapLayersConfig.loadClient();
        cfg.mergeFromServer(layers, cfg.getConfigDirectory());
        RegionMapScreen.onServerLayersUpdated();
    }

    private static void handleEditorViewOptions(EditorViewOptionsPayload payload) {
        ArdaRegionsClient.getRegionManager().applyEditorViewOptionsPayload(payload);
        RegionMapScreen.onEditorViewOptionsUpdated();
    }

    public static void requestEditorViewOptions() {
        if (ClientPlayNetworking.canSend(RegionPackets.REQUEST_EDITOR_VIEW_OPTIONS)) {
            class_2540 buf = new class_2540(Unpooled.buffer());
            ClientPlayNetworking.send(RegionPackets.REQUEST_EDITOR_VIEW_OPTIONS, buf);
        }
    }
    
    // Track pending permission checks with callbacks
    private static final Map<Integer, Consumer<Boolean>> permissionCheckCallbacks = new ConcurrentHashMap<>();
    private static int nextPermissionRequestId = 1;
    
    /**
     * Send a permission check request to the server.
     * This is fully asynchronous - it does not block the client.
     * The callback will be invoked when the response is received (or with false if the channel is unavailable).
     * 
     * @param permission The permission node to check
     * @param callback Callback to invoke with the result
     */
    public static void checkPermission(String permission, Consumer<Boolean> callback) {
        // Check if we can send - if not, immediately invoke callback with false
        if (!ClientPlayNetworking.canSend(RegionPackets.REQUEST_PERMISSION_CHECK)) {
            // Network channel not available - immediately invoke callback with false (denied)
            // This ensures the client doesn't hang if the channel is somehow unavailable
            if (callback != null) {
                callback.accept(false);
            }
            return;
        }
        
        // Request ids start at 1 and only increase. The response's id selects the callback.
        int requestId = nextPermissionRequestId++;
        permissionCheckCallbacks.put(requestId, callback);
        
        PermissionCheckPayload payload = new PermissionCheckPayload(permission, requestId);
        class_2540 buf = new class_2540(Unpooled.buffer());
        PermissionCheckPayload.write(buf, payload);
        ClientPlayNetworking.send(RegionPackets.REQUEST_PERMISSION_CHECK, buf);
    }
    
    private static void handlePermissionCheckResponse(PermissionCheckResponsePayload payload) {
        // remove makes each id fire at most once. Responses with unknown ids are ignored.
        Consumer<Boolean> callback = permissionCheckCallbacks.remove(payload.requestId());
        if (callback != null) {
            try {
                callback.accept(payload.allowed());
            } catch (Exception e) {
            }
        }
    }
    
}
