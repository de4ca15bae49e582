/*
 * Receives the mod's client packets and answers them: region create, update and delete, discovery
 * notices, tile streaming, editor view and region database switching, bulk tile processing,
 * progress reset and permission checks. Each receiver decodes its payload inside the network
 * callback and queues only the handler on the server thread through server.execute. Tile loading
 * and bulk processing then move off that thread and come back to it only to send packets or chat
 * messages. Successful region and database changes push regions and discoveries to every online
 * player through broadcastRegionSync. Editor view changes set a shared volatile player id that the
 * end-of-tick hook consumes once to reload regions, and in-flight tile keys per player live in a
 * shared concurrent map so overlapping requests skip tiles already being loaded.
 */
package mc.ardacraft.ardaregions.server.network;

import com.google.gson.JsonObject;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import mc.ardacraft.ardaregions.config.GameplayServerConfig;
import mc.ardacraft.ardaregions.config.MapImageLayer;
import mc.ardacraft.ardaregions.config.MapLayersConfig;
import mc.ardacraft.ardaregions.data.DatabaseManager;
import mc.ardacraft.ardaregions.data.ModDirectories;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.network.CreateRegionPayload;
import mc.ardacraft.ardaregions.network.DeleteRegionPayload;
import mc.ardacraft.ardaregions.network.DiscoveryNotificationPayload;
import mc.ardacraft.ardaregions.network.DiscoveryUpdatePayload;
import mc.ardacraft.ardaregions.network.EditorViewOptionsPayload;
import mc.ardacraft.ardaregions.network.GameplayRegionsPayload;
import mc.ardacraft.ardaregions.network.MapLayersConfigPayload;
import mc.ardacraft.ardaregions.network.MapUiFeedbackPayload;
import mc.ardacraft.ardaregions.network.PermissionCheckPayload;
import mc.ardacraft.ardaregions.network.PermissionCheckResponsePayload;
import mc.ardacraft.ardaregions.network.ProcessTilesRequestPayload;
import mc.ardacraft.ardaregions.network.RegionDataSyncPayload;
import mc.ardacraft.ardaregions.network.RegionDatabaseNamePayload;
import mc.ardacraft.ardaregions.network.RegionPackets;
import mc.ardacraft.ardaregions.network.RequestTilePacket;
import mc.ardacraft.ardaregions.network.ResetProgressRequestPayload;
import mc.ardacraft.ardaregions.network.TileAvailabilityPayload;
import mc.ardacraft.ardaregions.network.TileDataPacket;
import mc.ardacraft.ardaregions.network.UpdateEditorViewContextPayload;
import mc.ardacraft.ardaregions.network.UpdateRegionPayload;
import mc.ardacraft.ardaregions.server.EditorViewOptionsDiscovery;
import mc.ardacraft.ardaregions.server.ServerRegionManager;
import mc.ardacraft.ardaregions.server.command.ResetProgressCommand;
import mc.ardacraft.ardaregions.server.permission.PermissionHelper;
import mc.ardacraft.ardaregions.server.tile.BulkTileProcessor;
import mc.ardacraft.ardaregions.server.tile.ServerTileManager;
import mc.ardacraft.ardaregions.server.tile.ServerTileProcessor;
import mc.ardacraft.ardaregions.util.AgentDebugLog;
import mc.ardacraft.ardaregions.util.TileCoord;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2168;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side network packet handler
 */
public class ServerNetworkHandler {
    // Thread pool for parallel tile loading: at least 8 threads, or twice the available processors
    private static final ExecutorService TILE_LOADING_POOL = Executors.newWorkStealingPool(
        Math.max(8, Runtime.getRuntime().availableProcessors() * 2)
    );
    
    // Track which tiles are currently being loaded per player to avoid duplicates
    private static final Map<String, Set<String>> playerLoadingTiles = new ConcurrentHashMap<>();

    // Widest tile range a request may span: a client asks for its padded viewport, under 160 tiles a side
    // even on an 8K screen at GUI scale 1 and the smallest zoom scale (51 pixels a tile)
    private static final int MAX_REQUEST_TILE_SPAN = 256;

    /** After editor view DB/world changes, rebuild regions at the end of the server tick instead of inside the packet handler. */
    private static volatile UUID pendingEditorViewReloadNotifyPlayer;
    
    /**
     * Wires every receiver, the join and disconnect events and the end-of-tick hook. Each receiver
     * reads its payload from buf right away, inside the callback, and only the decoded object is
     * captured by the task given to server.execute, so the handler never reads the buffer later on
     * the server thread.
     */
    public static void register() {
        // Region management packets
        ServerPlayNetworking.registerGlobalReceiver(RegionPackets.CREATE_REGION, 
            (server, player, handler, buf, responseSender) -> {
                // Decoded here, before queuing; the handler then runs on the server thread, where
                // the region manager calls and the sync broadcast happen.
                CreateRegionPayload payload = CreateRegionPayload.read(buf);
                server.execute(() -> handleCreateRegion(payload, player));
            });
        
        ServerPlayNetworking.registerGlobalReceiver(RegionPackets.UPDATE_REGION, 
            (server, player, handler, buf, responseSender) -> {
                UpdateRegionPayload payload = UpdateRegionPayload.read(buf);
                server.execute(() -> handleUpdateRegion(payload, player));
            });
        
        ServerPlayNetworking.registerGlobalReceiver(RegionPackets.DELETE_REGION, 
            (server, player, handler, buf, responseSender) -> {
                DeleteRegionPayload payload = DeleteRegionPayload.read(buf);
                server.execute(() -> handleDeleteRegion(payload, player));
            });
        
        // Discovery packets
        ServerPlayNetworking.registerGlobalReceiver(RegionPackets.DISCOVERY_NOTIFICATION,
            (server, player, handler, buf, responseSender) -> {
                DiscoveryNotificationPayload payload = DiscoveryNotificationPayload.read(buf);
                server.execute(() -> handleDiscoveryNotification(payload, player));
                });
        
            // Tile streaming packets
            ServerPlayNetworking.registerGlobalReceiver(RegionPackets.REQUEST_TILES,
                (server, player, handler, buf, responseSender) -> {
                    // The tile request is only decoded here; handleTileRequest checks its span on
                    // the server thread and then hands the real work to TILE_LOADING_POOL.
                    RequestTilePacket payload = RequestTilePacket.read(buf);
                    server.execute(() -> handleTileRequest(payload, player));
                });
            
            // Bulk tile processing request
            ServerPlayNetworking.registerGlobalReceiver(RegionPackets.REQUEST_PROCESS_TILES,
                (server, player, handler, buf, responseSender) -> {
                    ProcessTilesRequestPayload payload = ProcessTilesRequestPayload.read(buf);
                    server.execute(() -> handleProcessTilesRequest(payload, player));
                });
            
            // Check tile availability for worldmap optimization
            ServerPlayNetworking.registerGlobalReceiver(RegionPackets.CHECK_TILE_AVAILABILITY,
                (server, player, handler, buf, responseSender) -> {
                    // This packet has no body, so buf is not read; the reply depends only on
                    // server-side tile and layer state.
                    server.execute(() -> handleCheckTileAvailability(player));
                });
            
            // Editor-only: database + world for tile preview (overworld, nether, etc.)
            ServerPlayNetworking.registerGlobalReceiver(RegionPackets.UPDATE_EDITOR_VIEW_CONTEXT,
                (server, player, handler, buf, responseSender) -> {
                    UpdateEditorViewContextPayload payload = UpdateEditorViewContextPayload.read(buf);
                    server.execute(() -> handleUpdateEditorViewContext(payload, player));
                });
            // Also carries no body; the reply is the current list of worlds and databases for the
            // requesting player.
            ServerPlayNetworking.registerGlobalReceiver(RegionPackets.REQUEST_EDITOR_VIEW_OPTIONS,
                (server, player, handler, buf, responseSender) ->
                        server.execute(() -> sendEditorViewOptions(player)));
            
            // Reset progress packet
            ServerPlayNetworking.registerGlobalReceiver(RegionPackets.REQUEST_RESET_PROGRESS,
                (server, player, handler, buf, responseSender) -> {
                    ResetProgressRequestPayload payload = ResetProgressRequestPayload.read(buf);
                    server.execute(() -> handleResetProgressRequest(payload, player));
                });
            
            // Permission check packets
            ServerPlayNetworking.registerGlobalReceiver(RegionPackets.REQUEST_PERMISSION_CHECK,
                (server, player, handler, buf, responseSender) -> {
                    PermissionCheckPayload payload = PermissionCheckPayload.read(buf);
                    server.execute(() -> handlePermissionCheckRequest(payload, player));
                });
            
            // Database management packets (require ardaregions.admin)
            ServerPlayNetworking.registerGlobalReceiver(RegionPackets.CREATE_REGION_DATABASE,
                (server, player, handler, buf, responseSender) -> {
                    // Create and delete share the same payload type, a single database base name;
                    // validation happens in each handler.
                    RegionDatabaseNamePayload payload = RegionDatabaseNamePayload.read(buf);
                    server.execute(() -> handleCreateRegionDatabase(payload, player));
                });
            ServerPlayNetworking.registerGlobalReceiver(RegionPackets.DELETE_REGION_DATABASE,
                (server, player, handler, buf, responseSender) -> {
                    RegionDatabaseNamePayload payload = RegionDatabaseNamePayload.read(buf);
                    server.execute(() -> handleDeleteRegionDatabase(payload, player));
                });
            
            // Player join - sync region data (including discoveries)
            ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
                // Sync region data on main thread (don't block join - just queue it)
                server.execute(() -> syncRegionDataToPlayer(handler.field_14140));
            });
            
            // Player disconnect - save discoveries
            ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
                // Runs directly in the disconnect callback rather than through server.execute, and
                // saves discoveries under the same UUID key that loadPlayerDiscoveries uses at
                // join.
                ServerRegionManager manager = ServerRegionManager.getInstance();
                manager.savePlayerDiscoveries(handler.field_14140.method_5667());
            });

            // This hook is the only place that consumes pendingEditorViewReloadNotifyPlayer, so
            // the reload after an editor view change happens at most once per tick, however many
            // changes arrived.
            ServerTickEvents.END_SERVER_TICK.register(ServerNetworkHandler::onEndServerTickEditorViewReload);
        }
    
    /**
     * Runs at the end of the server tick so the region reload after an editor view change
     * does not happen inside packet handling.
     */
    private static void onEndServerTickEditorViewReload(MinecraftServer server) {
        // The volatile field is read once into a local, so the null check and the later player
        // lookup both use the same id even if a handler writes the field again meanwhile.
        UUID notifyId = pendingEditorViewReloadNotifyPlayer;
        if (notifyId == null) {
            return;
        }
        // Cleared before the reload, so a reload that throws is not retried every tick. A new
        // request written after this point survives and is handled on the next tick.
        pendingEditorViewReloadNotifyPlayer = null;
        try {
            ServerRegionManager manager = ServerRegionManager.getInstance();
            // Order matters: regions are reloaded first, then every player gets the new region
            // sync, and only the player who asked gets fresh editor view options.
            manager.reloadRegionsAfterEditorViewChange(server);
            broadcastRegionSync(server);
            // The stored id may no longer match an online player; a null result just skips the
            // options message.
            class_3222 p = server.method_3760().method_14602(notifyId);
            if (p != null) {
                sendEditorViewOptions(p);
            }
        } catch (Exception e) {
            // The failure is logged on the server and, if the requesting player can still be
            // found, also sent to them as a diagnostic.
            System.err.println("[ArdaRegions] Failed to reload regions after editor DB switch: " + e.getMessage());
            e.printStackTrace();
            class_3222 p = server.method_3760().method_14602(notifyId);
            if (p != null) {
                sendServerDiagnostic(p, "Editor database reload failed after view change", e);
            }
        }
    }
    
    /**
     * Join sync runs in a fixed order: the full region sync with stored discoveries and the editor
     * view key and world, then the gameplay region set, then map layers, then editor view options.
     * Discoveries come from loadPlayerDiscoveries here, while broadcasts later use the in-memory
     * getDiscoveredRegions.
     */
    private static void syncRegionDataToPlayer(class_3222 player) {
        ServerRegionManager manager = ServerRegionManager.getInstance();
        Set<String> discoveries = manager.loadPlayerDiscoveries(player.method_5667());
        Map<String, Region> regions = manager.getAllRegions();
        RegionDataSyncPayload payload = new RegionDataSyncPayload(
            regions,
            discoveries,
            manager.getEditorViewDatabaseKey(),
            manager.getEditorViewWorld());
        // The payload may be split into several REGION_DATA_SYNC packets by encodeNetworkPackets;
        // see sendRegionDataSyncPackets.
        sendRegionDataSyncPackets(player, payload);
        sendGameplayRegionsSync(player);
        syncMapLayersConfig(player);
        sendEditorViewOptions(player);
    }
    
    private static void sendGameplayRegionsSync(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return;
        }
        ServerRegionManager manager = ServerRegionManager.getInstance();
        DatabaseManager dbm = DatabaseManager.getInstance(server);
        Map<String, Region> toSend;
        // When the discovery database and the region database share a base name, the editor's
        // in-memory regions already are the gameplay set, so no extra load is needed. Otherwise a
        // separate snapshot is loaded for every send. Objects.equals treats two nulls as equal,
        // which also takes the first branch.
        if (Objects.equals(dbm.getDiscoveryDatabaseBaseName(), dbm.getRegionDatabaseBaseName())) {
            toSend = manager.getAllRegions();
        } else {
            toSend = manager.loadGameplayRegionsSnapshotForSync();
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        GameplayRegionsPayload.write(buf, toSend);
        ServerPlayNetworking.send(player, RegionPackets.GAMEPLAY_REGIONS_SYNC, buf);
    }
    
    /**
     * Prefer the metadata database "ardaregions" if it still exists, else the first other DB on disk.
     */
    private static String pickFallbackDatabase(MinecraftServer server, String deleting) {
        // Example: deleting "alpha" with disk names [alpha, ardaregions, beta] returns
        // ardaregions. With [alpha, beta] it returns beta, the first other name in listing order.
        // With only [alpha] it returns null, and the delete handler refuses.
        List<String> onDisk = EditorViewOptionsDiscovery.listDatabaseBaseNames(server);
        String meta = "ardaregions";
        if (!deleting.equals(meta) && onDisk.contains(meta)) {
            return meta;
        }
        for (String name : onDisk) {
            if (!name.equals(deleting)) {
                return name;
            }
        }
        return null;
    }
    
    private static void sendMapUiFeedback(class_3222 player, MapUiFeedbackPayload.Action action, boolean success,
            String plainMessage) {
        if (player == null) {
            return;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        // A null message is sent as an empty string, so the payload writer never sees null. A null
        // player returns early and sends nothing.
        MapUiFeedbackPayload.write(buf, success, action, plainMessage != null ? plainMessage : "");
        ServerPlayNetworking.send(player, RegionPackets.MAP_UI_FEEDBACK, buf);
    }
    
    /**
     * Sends the failure text (cut to 240 characters) to the client and logs it on the server.
     */
    public static void sendServerDiagnostic(class_3222 player, String message) {
        if (player == null) {
            return;
        }
        String m = message != null ? message : "";
        // Example: a 300-character message becomes its first 240 characters plus "...", 243 in
        // total. The trimmed text is both logged with the player's name and sent as a failed
        // SERVER_DIAGNOSTIC feedback.
        if (m.length() > 240) {
            m = m.substring(0, 240) + "...";
        }
        System.err.println("[ArdaRegions] (to client " + player.method_5477().getString() + ") " + m);
        sendMapUiFeedback(player, MapUiFeedbackPayload.Action.SERVER_DIAGNOSTIC, false, m);
    }
    
    /**
     * Builds the message as context, a dash, the exception's simple class name and its message.
     * Example: context "Create region database failed" with an IOException("disk full") gives
     * "Create region database failed — IOException: disk full". With a null throwable only the
     * context is sent. The stack trace is printed after the client message.
     */
    public static void sendServerDiagnostic(class_3222 player, String context, Throwable t) {
        String tail = "";
        if (t != null) {
            tail = t.getClass().getSimpleName() + ": " + (t.getMessage() != null ? t.getMessage() : "");
        }
        sendServerDiagnostic(player, context + (tail.isEmpty() ? "" : " — " + tail));
        if (t != null) {
            t.printStackTrace();
        }
    }
    
    private static void broadcastEditorViewOptions(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Each online player gets their own copy of the options, so the database and world lists
        // shown in every open editor stay in step after a create or delete.
        for (class_3222 p : server.method_3760().method_14571()) {
            sendEditorViewOptions(p);
        }
    }
    
    /**
     * Checks run in order: admin permission, server present, non-blank name, then pattern, length
     * and the reserved metadata name. Every rejection answers with CREATE_DATABASE feedback so the
     * client UI can react.
     */
    private static void handleCreateRegionDatabase(RegionDatabaseNamePayload payload, class_3222 player) {
        if (!PermissionHelper.hasPermission(player, "ardaregions.admin")) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.CREATE_DATABASE, false, "You don't have permission for this.");
            return;
        }
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return;
        }
        String raw = payload.databaseBaseName();
        if (raw == null || raw.isBlank()) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.CREATE_DATABASE, false, "Database name is empty.");
            return;
        }
        String t = raw.trim();
        // Runs on the trimmed name, so " my-db " is accepted as "my-db". The pattern needs at
        // least one character and admits only ASCII letters, digits, underscore and hyphen, so no
        // dot, space or path separator reaches the file call. Names over 128 characters are
        // rejected as well.
        if (!t.matches("[a-zA-Z0-9_-]+") || t.length() > 128) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.CREATE_DATABASE, false,
                    "Invalid name. Use letters, numbers, underscore, hyphen (max 128).");
            return;
        }
        if ("ardaregions".equals(t)) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.CREATE_DATABASE, false,
                    "Cannot create a second file named ardaregions (metadata database).");
            return;
        }
        try {
            // After the file exists, the editor view switches to the new database and keeps the
            // current world (null becomes ""). The region reload is not done here: it is deferred
            // to the end-of-tick hook by setting the pending player id. If another change is
            // already pending, that player id is replaced.
            DatabaseManager.createEmptyRegionDatabaseFile(DatabaseManager.getInstance(server).getDbDir(), t);
            ServerRegionManager mgr = ServerRegionManager.getInstance();
            String world = mgr.getEditorViewWorld();
            mgr.applyEditorViewContext(t, world != null ? world : "");
            pendingEditorViewReloadNotifyPlayer = player.method_5667();
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.CREATE_DATABASE, true,
                    "Created region database: " + t);
            // Options are broadcast right away, so every open editor lists the new database before
            // the deferred reload runs.
            broadcastEditorViewOptions(server);
        } catch (Exception e) {
            // The feedback text is the exception message, or the class name when there is no
            // message. The full context and stack trace go out separately through
            // sendServerDiagnostic.
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            sendServerDiagnostic(player, "Create region database failed", e);
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.CREATE_DATABASE, false, msg);
        }
    }
    
    /**
     * Uses the same validation as create, plus two refusals: the metadata database and the
     * discovery database named in gameplay config. That config is reloaded on every call, so an
     * edit to the config file counts at once.
     */
    private static void handleDeleteRegionDatabase(RegionDatabaseNamePayload payload, class_3222 player) {
        if (!PermissionHelper.hasPermission(player, "ardaregions.admin")) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.DELETE_DATABASE, false, "You don't have permission for this.");
            return;
        }
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return;
        }
        String raw = payload.databaseBaseName();
        if (raw == null || raw.isBlank()) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.DELETE_DATABASE, false, "Database name is empty.");
            return;
        }
        String t = raw.trim();
        if (!t.matches("[a-zA-Z0-9_-]+") || t.length() > 128) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.DELETE_DATABASE, false, "Invalid name.");
            return;
        }
        if ("ardaregions".equals(t)) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.DELETE_DATABASE, false,
                    "Cannot delete the metadata database (ardaregions).");
            return;
        }
        String discoveryDb = GameplayServerConfig.load(server).getDiscoveryDatabaseBase();
        if (t.equals(discoveryDb)) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.DELETE_DATABASE, false,
                    "Cannot delete the configured discovery database. Change discoveryDatabaseBase in gameplay.json first.");
            return;
        }
        
        ServerRegionManager mgr = ServerRegionManager.getInstance();
        String editorDb = mgr.getEditorViewDatabaseKey();
        // A null or blank editor key counts as the metadata database "ardaregions". That name was
        // already refused above, so this branch only fires when an explicitly selected database is
        // the one being deleted.
        String normalizedEditor = editorDb != null && !editorDb.isBlank() ? editorDb.trim() : "ardaregions";
        if (normalizedEditor.equals(t)) {
            // When the active editor database is being deleted, the view first moves to a fallback
            // and regions are reloaded inline, not through the tick hook. If either step throws,
            // the delete is abandoned and the file stays in place.
            String fallback = pickFallbackDatabase(server, t);
            if (fallback == null) {
                sendMapUiFeedback(player, MapUiFeedbackPayload.Action.DELETE_DATABASE, false,
                        "No other region database to switch to; cannot delete the active file.");
                return;
            }
            try {
                String world = mgr.getEditorViewWorld();
                mgr.applyEditorViewContext(fallback, world != null ? world : "");
                mgr.reloadRegionsAfterEditorViewChange(server);
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                sendServerDiagnostic(player, "Failed to switch editor database before delete", e);
                sendMapUiFeedback(player, MapUiFeedbackPayload.Action.DELETE_DATABASE, false,
                        "Failed to switch editor database: " + msg);
                return;
            }
        }
        
        try {
            // Only after a successful delete are options and region sync broadcast to everyone, so
            // clients drop the deleted name and see regions from whichever database is now active.
            DatabaseManager.getInstance(server).closeAndDeleteRegionDatabaseFiles(t);
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.DELETE_DATABASE, true,
                    "Deleted region database: " + t);
            broadcastEditorViewOptions(server);
            broadcastRegionSync(server);
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            sendServerDiagnostic(player, "Delete region database failed", e);
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.DELETE_DATABASE, false, msg);
        }
    }
    
    /**
     * Starts from the world ids and database names found on disk. If the current selection is
     * missing from a list, it is appended and the list re-sorted, so the client can always find
     * its current choice. Example: worlds [b, c] with current "a" become [a, b, c]. Both lists are
     * copied into new ArrayLists so adding and sorting never touch the lists returned by
     * discovery.
     */
    private static void sendEditorViewOptions(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return;
        }
        ServerRegionManager manager = ServerRegionManager.getInstance();
        List<String> worlds = new ArrayList<>(EditorViewOptionsDiscovery.listWorldIds(server));
        String cw = manager.getEditorViewWorld();
        // World ids are compared through listContainsWorldId, while database names below use plain
        // exact String.contains.
        if (cw != null && !cw.isBlank() && !EditorViewOptionsDiscovery.listContainsWorldId(worlds, cw)) {
            worlds.add(cw);
            Collections.sort(worlds);
        }
        List<String> dbs = new ArrayList<>(EditorViewOptionsDiscovery.listDatabaseBaseNames(server));
        String cd = manager.getEditorViewDatabaseKey();
        if (cd != null && !cd.isBlank() && !dbs.contains(cd)) {
            dbs.add(cd);
            Collections.sort(dbs);
        }
        // Null current values are sent as empty strings, because the payload carries plain
        // strings.
        EditorViewOptionsPayload payload = new EditorViewOptionsPayload(worlds, dbs,
                cw != null ? cw : "",
                cd != null ? cd : "");
        class_2540 buf = new class_2540(Unpooled.buffer());
        EditorViewOptionsPayload.write(buf, payload);
        ServerPlayNetworking.send(player, RegionPackets.EDITOR_VIEW_OPTIONS, buf);
    }
    
    /**
     * The layers config is read from the server config directory on every call, so edits take
     * effect on the next join. Any exception is caught and reported, which lets
     * syncRegionDataToPlayer go on to send editor view options even if the layers fail.
     */
    private static void syncMapLayersConfig(class_3222 player) {
        try {
            MinecraftServer server = player.method_5682();
            File configDir = ModDirectories.getServerConfigDir(server);
            MapLayersConfig cfg = MapLayersConfig.loadFromDirectory(configDir);
            
            List<MapImageLayer> layers = new ArrayList<>(cfg.getLayers());
            
            class_2540 buf = new class_2540(Unpooled.buffer());
            MapLayersConfigPayload.write(buf, layers);
            ServerPlayNetworking.send(player, RegionPackets.MAP_LAYERS_CONFIG, buf);
        } catch (Exception e) {
            System.err.println("[ArdaRegions] Failed to sync map layers: " + e.getMessage());
            sendServerDiagnostic(player, "Failed to sync map layers config", e);
        }
    }
    
    /**
     * Only admins may switch. A blank world or database key skips its allow-list check and is
     * passed through as an empty string; a non-blank value must appear in the lists found on disk.
     */
    private static void handleUpdateEditorViewContext(UpdateEditorViewContextPayload payload, class_3222 player) {
        if (!PermissionHelper.hasPermission(player, "ardaregions.admin")) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.EDITOR_VIEW_CONTEXT, false, "You don't have permission for this.");
            return;
        }
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return;
        }
        String world = payload.viewWorld() != null ? payload.viewWorld() : "";
        String dbKey = payload.viewDatabaseKey() != null ? payload.viewDatabaseKey() : "";
        
        List<String> allowedWorlds = EditorViewOptionsDiscovery.listWorldIds(server);
        List<String> allowedDbs = EditorViewOptionsDiscovery.listDatabaseBaseNames(server);
        if (!world.isBlank() && !EditorViewOptionsDiscovery.listContainsWorldId(allowedWorlds, world)) {
            // The rejection diagnostic includes the full allowed list, so a mismatch in a world
            // id's form can be seen in the server log and on the client.
            sendServerDiagnostic(player, "Rejected editor world=\"" + world + "\" allowedWorlds=" + allowedWorlds);
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.EDITOR_VIEW_CONTEXT, false, "Unknown dimension for map view.");
            return;
        }
        if (!dbKey.isBlank() && !allowedDbs.contains(dbKey)) {
            sendServerDiagnostic(player, "Rejected editor db=\"" + dbKey + "\" allowedDbs=" + allowedDbs);
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.EDITOR_VIEW_CONTEXT, false, "Unknown database for map view.");
            return;
        }
        
        try {
            // The region reload is deferred to the end of the server tick (see onEndServerTickEditorViewReload)
            ServerRegionManager.getInstance().applyEditorViewContext(dbKey, world);
            // The success message goes out before regions are actually reloaded. A failure during
            // the deferred reload reaches this player later as a diagnostic from
            // onEndServerTickEditorViewReload.
            pendingEditorViewReloadNotifyPlayer = player.method_5667();
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.EDITOR_VIEW_CONTEXT, true, "Map editor view updated.");
        } catch (Exception e) {
            System.err.println("[ArdaRegions] Failed to save editor view context: " + e.getMessage());
            e.printStackTrace();
            sendServerDiagnostic(player, "Failed to save editor view context", e);
            String detail = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.EDITOR_VIEW_CONTEXT, false,
                    "Failed to save editor view context: " + detail);
        }
    }
    
    /**
     * Records a player's discovery of a region. The id is passed on as received, and only a
     * discovery that addDiscoveredRegion reports as new triggers a reply. The AgentDebugLog blocks
     * around it record the state before and after, including whether the id exists in the editor
     * region set.
     */
    private static void handleDiscoveryNotification(DiscoveryNotificationPayload payload, class_3222 player) {
        UUID playerId = player.method_5667();
        String regionId = payload.regionId();
        
        ServerRegionManager manager = ServerRegionManager.getInstance();
        // #region agent log
        JsonObject data = new JsonObject();
        data.addProperty("playerId", playerId.toString());
        data.addProperty("incomingRegionId", regionId != null ? regionId : "");
        data.addProperty("incomingTimestamp", payload.timestamp());
        // regionId may be null; it is logged as an empty string and still passed to getRegion and
        // addDiscoveredRegion unchanged.
        data.addProperty("existsInEditorRegions", manager.getRegion(regionId) != null);
        data.addProperty("editorRegionCount", manager.getAllRegions().size());
        data.addProperty("discoverySnapshotCount", manager.loadGameplayRegionsSnapshotForSync().size());
        AgentDebugLog.log("initial", "H2", "ServerNetworkHandler.java:handleDiscoveryNotification", "server received discovery notification", data);
        // #endregion
        boolean isNew = manager.addDiscoveredRegion(playerId, regionId);
        // #region agent log
        JsonObject dataAfter = new JsonObject();
        dataAfter.addProperty("playerId", playerId.toString());
        dataAfter.addProperty("incomingRegionId", regionId != null ? regionId : "");
        dataAfter.addProperty("wasNew", isNew);
        dataAfter.addProperty("playerDiscoveryCount", manager.getDiscoveredRegions(playerId).size());
        AgentDebugLog.log("initial", "H3", "ServerNetworkHandler.java:handleDiscoveryNotification", "server addDiscoveredRegion result", dataAfter);
        // #endregion
        
        if (isNew) {
            // Send discovery update to client for new discoveries
            Set<String> discoveries = manager.getDiscoveredRegions(playerId);
            // The reply carries the player's whole discovery set, not just the new id, so the
            // client can replace its set rather than merge.
            DiscoveryUpdatePayload updatePayload = new DiscoveryUpdatePayload(discoveries);
            class_2540 buf = new class_2540(Unpooled.buffer());
            DiscoveryUpdatePayload.write(buf, updatePayload);
            ServerPlayNetworking.send(player, RegionPackets.DISCOVERY_UPDATE, buf);
        }
    }
    
    /**
     * Builds the region straight from the payload. A non-null save-failure detail means the
     * database write failed; failure with a null detail means the manager rejected the region
     * itself, as the fallback message describes.
     */
    private static void handleCreateRegion(CreateRegionPayload payload, class_3222 player) {
        // Check permission for creating regions
        if (!PermissionHelper.hasPermission(player, "ardaregions.admin")) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.REGION_MUTATION, false, "You don't have permission for this.");
            return;
        }
        
        ServerRegionManager manager = ServerRegionManager.getInstance();
        Region region = payload.toRegion();
        
        boolean success = manager.createRegion(region);
        String saveDetail = manager.consumeLastSaveFailureDetail();
        if (success) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.REGION_MUTATION, true,
                    "Region created: " + region.getName());
            // Only on success is the change broadcast to all online players, each with their own
            // discoveries.
            broadcastRegionSync(player.method_5682());
        } else if (saveDetail != null) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.REGION_MUTATION, false,
                    "Could not save region to database: " + saveDetail);
        } else {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.REGION_MUTATION, false,
                    "Could not create region (id may already exist, invalid parent, or cycle).");
        }
    }
    
    /**
     * Builds a new region from the payload but keeps what the payload does not carry. Metadata
     * starts as a copy of the existing map, children ids come from the existing region, and the
     * parent id, name and polygons come from the payload.
     */
    private static void handleUpdateRegion(UpdateRegionPayload payload, class_3222 player) {
        // Check permission for updating regions
        if (!PermissionHelper.hasPermission(player, "ardaregions.admin")) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.REGION_MUTATION, false, "You don't have permission for this.");
            return;
        }
        
        ServerRegionManager manager = ServerRegionManager.getInstance();
        Region existingRegion = manager.getRegion(payload.id());
        if (existingRegion == null) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.REGION_MUTATION, false,
                    "Region not found: " + payload.id());
            return;
        }
        
        // Create updated region preserving important fields, only updating specified ones
        Map<String, Object> metadata = new HashMap<>(existingRegion.getMetadata());
        // description, minY and maxY are always overwritten, even with null, which HashMap allows.
        // discoverable is only replaced when the payload sends a value, so an omitted flag keeps
        // its stored value.
        metadata.put("description", payload.description());
        if (payload.discoverable() != null) {
            metadata.put("discoverable", payload.discoverable());
        }
        metadata.put("minY", payload.minY());
        metadata.put("maxY", payload.maxY());
        
        // Update polygon Y values to match the new minY/maxY from the update payload
        List<Polygon> updatedPolygons = new ArrayList<>();
        for (Polygon polygon : payload.polygons()) {
            // Each polygon keeps its vertices and world but takes the payload's Y bounds. Example:
            // a polygon sent with 0..255 and payload minY=10, maxY=80 is stored as 10..80.
            Polygon updatedPolygon = new Polygon(polygon.getVertices(), payload.minY(), payload.maxY(), polygon.getWorld());
            updatedPolygons.add(updatedPolygon);
        }
        
        Region updatedRegion = new Region(
            payload.id(),
            payload.name(),
            updatedPolygons,
            payload.parentId(),
            existingRegion.getChildrenIds(),
            metadata
        );
        
        // A non-null save detail means the change could not be saved to the database; a null
        // detail on failure falls through to the generic message.
        boolean success = manager.updateRegion(payload.id(), updatedRegion);
        String saveDetail = manager.consumeLastSaveFailureDetail();
        if (success) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.REGION_MUTATION, true,
                    "Region updated: " + payload.name());
            broadcastRegionSync(player.method_5682());
        } else if (saveDetail != null) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.REGION_MUTATION, false,
                    "Could not save region: " + saveDetail);
        } else {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.REGION_MUTATION, false,
                    "Failed to update region: " + payload.id());
        }
    }
    
    /**
     * The region is looked up before deleting so its name is still there for the success message
     * once it has been removed.
     */
    private static void handleDeleteRegion(DeleteRegionPayload payload, class_3222 player) {
        // Check permission for deleting regions
        if (!PermissionHelper.hasPermission(player, "ardaregions.admin")) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.REGION_MUTATION, false, "You don't have permission for this.");
            return;
        }
        
        ServerRegionManager manager = ServerRegionManager.getInstance();
        // An unknown id is answered here and never reaches deleteRegion.
        Region region = manager.getRegion(payload.id());
        if (region == null) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.REGION_MUTATION, false,
                    "Region not found: " + payload.id());
            return;
        }
        
        boolean success = manager.deleteRegion(payload.id());
        String saveDetail = manager.consumeLastSaveFailureDetail();
        if (success) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.REGION_MUTATION, true,
                    "Region deleted: " + region.getName());
            broadcastRegionSync(player.method_5682());
        } else if (saveDetail != null) {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.REGION_MUTATION, false,
                    "Could not save after delete: " + saveDetail);
        } else {
            sendMapUiFeedback(player, MapUiFeedbackPayload.Action.REGION_MUTATION, false,
                    "Failed to delete region: " + payload.id());
        }
    }
    
    private static void handleTileRequest(RequestTilePacket packet, class_3222 player) {
        // The spans are computed in long so the subtraction cannot overflow. Example: min
        // -2000000000, max 2000000000 gives 4000000000 as a long, which is rejected, while int
        // arithmetic would wrap to a negative span. A span of at most 255 allows up to 256 tiles a
        // side, so 65536 tiles at most. Oversized requests are dropped with no reply, and a
        // request with min above max runs its loops zero times.
        if ((long) packet.maxTileX() - packet.minTileX() >= MAX_REQUEST_TILE_SPAN
                || (long) packet.maxTileZ() - packet.minTileZ() >= MAX_REQUEST_TILE_SPAN) {
            return;
        }
        // All loading and compression happens on the thread pool (off the server tick);
        // only the network sends run on the server thread, in batches
        
        Runnable task = () -> {
            // Everything inside this task runs on TILE_LOADING_POOL. Packet sends are always
            // handed back to the server thread through execute or sendTileBatch.
            try {
                ServerTileManager tileManager = ServerTileManager.getInstance();
                
                // Check if tiles have been processed - if not, send empty response
                if (!tileManager.hasProcessedTiles()) {
                    // Send empty current tiles packet (no tiles available)
                    // Execute on server thread only for network send
                    player.method_5682().execute(() -> {
                        // An empty tile list tells the client that no processed tiles exist yet. A
                        // write IOException is ignored, so the client then gets no reply at all.
                        TileDataPacket emptyPacket = new TileDataPacket(Collections.emptyList());
                        class_2540 buf = new class_2540(Unpooled.buffer());
                        try {
                            TileDataPacket.write(buf, emptyPacket);
                            ServerPlayNetworking.send(player, RegionPackets.TILE_DATA, buf);
                        } catch (IOException e) {
                            // Ignore - network error
                        }
                    });
                    return;
                }
                
                // Tiles the client already holds are never marked or loaded.
                Set<TileCoord> existingTiles = packet.existingTiles();
                
                // Calculate center tile for priority loading (closest tiles first)
                int centerTileX = (packet.minTileX() + packet.maxTileX()) / 2;
                // The center is an integer average and truncates toward zero. Example: x range
                // 10..20 gives 15, and z range -3..0 gives -1.
                int centerTileZ = (packet.minTileZ() + packet.maxTileZ()) / 2;
                
                // Get or create loading set for this player (thread-safe)
                String playerKey = player.method_5667().toString();
                // One concurrent key set per player UUID string, shared by every overlapping
                // request from that player. computeIfAbsent creates it only once, even when tasks
                // race.
                Set<String> loadingTiles = playerLoadingTiles.computeIfAbsent(playerKey, k -> ConcurrentHashMap.newKeySet());
                
                List<TileCoord> tilesToLoad = new ArrayList<>();
                int totalTilesInRange = 0;
                int skippedDuplicates = 0;
                // The loop counters are long, so x <= max still ends when max is
                // Integer.MAX_VALUE. Each value is cast back to int for the TileCoord.
                for (long x = packet.minTileX(); x <= packet.maxTileX(); x++) {
                    for (long z = packet.minTileZ(); z <= packet.maxTileZ(); z++) {
                        totalTilesInRange++;
                        TileCoord coord = new TileCoord((int) x, (int) z, packet.zoom());
                        String coordKey = coord.getCacheKey();
                        if (!existingTiles.contains(coord)) {
                            // Skip if already being loaded
                            if (loadingTiles.contains(coordKey)) {
                                // Another in-flight request from this player has already marked
                                // this tile, so it is neither marked nor loaded again here; that
                                // request delivers it.
                                skippedDuplicates++;
                                continue;
                            }
                            // Mark as loading
                            loadingTiles.add(coordKey);
                            // Marked before loading starts; keys are removed in the final
                            // allTilesProcessed step or, for a loaded tile of a disconnected
                            // player, in its callback.
                            tilesToLoad.add(coord);
                        }
                    }
                }
                
                // Sort by distance from center (Manhattan distance)
                tilesToLoad.sort((a, b) -> {
                    // Manhattan distance to the center. Example: center (15,15), tile (17,14)
                    // scores 2+1=3, and (15,18) also scores 3. List.sort is stable, so ties keep
                    // their scan order. Futures are created in this sorted order, so nearer tiles
                    // are submitted first, though they may finish in any order.
                    int distA = Math.abs(a.x() - centerTileX) + Math.abs(a.z() - centerTileZ);
                    int distB = Math.abs(b.x() - centerTileX) + Math.abs(b.z() - centerTileZ);
                    return Integer.compare(distA, distB);
                });
                
                // Batch-based sending: a batch is sent once it holds SEND_BATCH_SIZE tiles
                // or when adding another tile would exceed MAX_PACKET_SIZE
                final int MAX_PACKET_SIZE = 950000; // 950KB to be safe with network overhead
                // A batch is flushed when adding a tile would push its estimated size past
                // MAX_PACKET_SIZE, or once it holds 25 tiles, whichever comes first.
                final int SEND_BATCH_SIZE = 25;
                AtomicInteger tilesSent = new AtomicInteger(0);
                AtomicInteger tilesFound = new AtomicInteger(0);
                AtomicInteger tilesMissing = new AtomicInteger(0);
                AtomicInteger batchCount = new AtomicInteger(0);
                
                // Synchronized batch state
                List<TileDataPacket.TileData> accumulatedBatch = new CopyOnWriteArrayList<>();
                // Holds the estimated bytes of the tiles in accumulatedBatch. It is read and reset
                // only inside the synchronized block on that list.
                AtomicInteger accumulatedSize = new AtomicInteger(0);
                
                // Load tiles in parallel on the thread pool
                List<CompletableFuture<TileDataPacket.TileData>> allFutures = tilesToLoad.stream()
                    .map(tile -> CompletableFuture.supplyAsync(() -> {
                        try {
                            // A null result means no processed tile exists for this coordinate.
                            // Like a load exception, it becomes a null TileData that the callback
                            // counts as missing.
                            ServerTileProcessor.ProcessedTileData processed = tileManager.loadProcessedTile(tile);
                            if (processed == null) {
                                return null;
                            }
                            // Compress tile data on thread pool (already off server tick)
                            byte[] compressedData = TileDataPacket.TileData.compressData(processed.rgbaData);
                            return new TileDataPacket.TileData(tile.x(), tile.z(), tile.zoom(), 
                                processed.width, processed.height, processed.rgbaData, compressedData);
                        } catch (Exception e) {
                            System.err.println("[ArdaRegions] Failed to load tile " + tile + ": " + e.getMessage());
                            return null;
                        }
                    }, TILE_LOADING_POOL))
                    .collect(Collectors.toList());
                
                List<CompletableFuture<Void>> tileCallbacks = new ArrayList<>();
                
                // Process each completed tile future
                for (CompletableFuture<TileDataPacket.TileData> future : allFutures) {
                    // One callback per tile runs on the pool as each load completes, in completion
                    // order rather than submission order. Batching across these concurrent
                    // callbacks is serialised by the accumulatedBatch lock.
                    tileCallbacks.add(future.thenAcceptAsync(tileData -> {
                        // Check if player is still connected before processing
                        if (player.field_13987 == null) {
                            // Player disconnected - clean up and don't send
                            if (tileData != null) {
                                // For a disconnected player this tile's key is dropped at once.
                                // Keys of tiles that came back null stay until the final cleanup
                                // step.
                                String playerKeyDisconnected = player.method_5667().toString();
                                Set<String> loadingTilesDisconnected = playerLoadingTiles.get(playerKeyDisconnected);
                                if (loadingTilesDisconnected != null) {
                                    loadingTilesDisconnected.remove(new TileCoord(
                                        tileData.x(), tileData.z(), tileData.zoom()).getCacheKey());
                                }
                            }
                            return;
                        }
                        
                        if (tileData != null && tileData.rgbaData() != null) {
                            tilesFound.incrementAndGet();
                            
                            // If this single tile is too large to send, skip it entirely
                            int compressedSize = tileData.compressedData() != null 
                                ? tileData.compressedData().length 
                                : (int)(tileData.rgbaData().length * 0.6);
                            // The estimate is 24 bytes plus the compressed length, or 60% of the
                            // raw length when no compressed data exists. Example: 262144 raw bytes
                            // with no compression give 157286 + 24 = 157310.
                            int estimatedTileSize = 24 + compressedSize;
                            
                            // A tile too large even for a packet of its own is never sent and is
                            // counted as missing; its key is freed by the final cleanup.
                            if (estimatedTileSize > MAX_PACKET_SIZE) {
                                tilesMissing.incrementAndGet();
                                return; // Skip this tile entirely
                            }
                            
                            // Add to batch and check if we should send
                            synchronized (accumulatedBatch) {
                                // Check if adding this tile would exceed packet size
                                if (accumulatedSize.get() + estimatedTileSize > MAX_PACKET_SIZE && !accumulatedBatch.isEmpty()) {
                                    // Send current batch before adding this tile
                                    List<TileDataPacket.TileData> batchToSend = new ArrayList<>(accumulatedBatch);
                                    // Example: the batch holds 900000 bytes and the next tile is
                                    // 60000; 960000 is over the limit, so the current batch is
                                    // sent and the tile starts a fresh one at 60000. The isEmpty
                                    // guard means an empty batch is never sent.
                                    sendTileBatch(player, batchToSend);
                                    batchCount.incrementAndGet();
                                    accumulatedBatch.clear();
                                    accumulatedSize.set(0);
                                }
                                
                                // Add tile to batch
                                accumulatedBatch.add(tileData);
                                accumulatedSize.addAndGet(estimatedTileSize);
                                tilesSent.incrementAndGet();
                                
                                // Check if we've reached SEND_BATCH_SIZE - send immediately to reduce memory pressure
                                if (accumulatedBatch.size() >= SEND_BATCH_SIZE) {
                                    // A copy is taken because sendTileBatch only queues the list
                                    // for a later send on the server thread; clearing the shared
                                    // batch right after must not empty the queued one.
                                    List<TileDataPacket.TileData> batchToSend = new ArrayList<>(accumulatedBatch);
                                    sendTileBatch(player, batchToSend);
                                    batchCount.incrementAndGet();
                                    accumulatedBatch.clear();
                                    accumulatedSize.set(0);
                                }
                            }
                        } else {
                            tilesMissing.incrementAndGet();
                        }
                    }, TILE_LOADING_POOL));
                }
                
                // Send any remaining tiles after all per-tile callbacks have run
                CompletableFuture<Void> allTilesProcessed = CompletableFuture.allOf(
                    tileCallbacks.toArray(new CompletableFuture[0]));
                // Runs once every per-tile callback has finished. It flushes whatever is left,
                // then frees this request's keys. The player's map entry is removed only when no
                // keys remain, so a set still in use by another request is kept.
                allTilesProcessed.thenRunAsync(() -> {
                    synchronized (accumulatedBatch) {
                        // Sent only while the player is connected; the loading set is cleared either way
                        if (!accumulatedBatch.isEmpty() && player.field_13987 != null) {
                            // Sends the last batch, the one that reached neither the size limit
                            // nor 25 tiles.
                            List<TileDataPacket.TileData> batchToSend = new ArrayList<>(accumulatedBatch);
                            sendTileBatch(player, batchToSend);
                            batchCount.incrementAndGet();
                            accumulatedBatch.clear();
                        }
                    }
                    
                    // Remove from loading set when all batches are sent (thread-safe)
                    if (loadingTiles != null) {
                        for (TileCoord tile : tilesToLoad) {
                            loadingTiles.remove(tile.getCacheKey());
                        }
                        if (loadingTiles.isEmpty()) {
                            playerLoadingTiles.remove(playerKey);
                        }
                    }
                }, TILE_LOADING_POOL);
            } catch (Exception e) {
                // If packet processing fails, send error to client on server thread
                player.method_5682().execute(() -> {
                    // Reported on the server thread and only while the player is still connected.
                    if (player.field_13987 != null) {
                        sendServerDiagnostic(player, "Tile request task failed", e);
                    }
                });
            }
        };
        
        // Priority and regular requests both run on the same pool
        if (packet.priority()) {
            TILE_LOADING_POOL.execute(task);
        } else {
            TILE_LOADING_POOL.execute(task);
        }
    }
    
    /**
     * Sends a batch of tiles to the client on the server thread.
     */
    private static void sendTileBatch(class_3222 player, List<TileDataPacket.TileData> batch) {
        // Queued on the server thread, where the connection is checked again at send time, so a
        // batch queued before a disconnect is dropped. Encoding or send failures are reported to
        // the player as a diagnostic.
        player.method_5682().execute(() -> {
            try {
                if (player.field_13987 == null) {
                    return; // Player disconnected
                }
                
                TileDataPacket tilePacket = new TileDataPacket(batch);
                class_2540 buf = new class_2540(Unpooled.buffer());
                TileDataPacket.write(buf, tilePacket);
                ServerPlayNetworking.send(player, RegionPackets.TILE_DATA, buf);
            } catch (Exception e) {
                sendServerDiagnostic(player, "sendTileBatch failed", e);
            }
        });
    }
    
    /**
     * The region map is fetched once and shared by all players, while discoveries come per player
     * from the in-memory getDiscoveredRegions. Each player also gets a fresh gameplay region set,
     * which may load a separate snapshot for each player.
     */
    private static void broadcastRegionSync(MinecraftServer server) {
        ServerRegionManager manager = ServerRegionManager.getInstance();
        Map<String, Region> regions = manager.getAllRegions();
        
        // Send to all players
        for (class_3222 p : server.method_3760().method_14571()) {
            Set<String> discoveries = manager.getDiscoveredRegions(p.method_5667());
            RegionDataSyncPayload payload = new RegionDataSyncPayload(
                regions,
                discoveries,
                manager.getEditorViewDatabaseKey(),
                manager.getEditorViewWorld());
            sendRegionDataSyncPackets(p, payload);
            sendGameplayRegionsSync(p);
        }
    }
    
    private static void sendRegionDataSyncPackets(
            class_3222 player,
            RegionDataSyncPayload payload) {
        // Large payloads are split by encodeNetworkPackets; the buffers are sent in the order they
        // are returned.
        for (class_2540 buf : RegionDataSyncPayload.encodeNetworkPackets(payload)) {
            ServerPlayNetworking.send(player, RegionPackets.REGION_DATA_SYNC, buf);
        }
    }
    
    /**
     * Check if tiles have been processed and notify the client.
     */
    private static void handleCheckTileAvailability(class_3222 player) {
        ServerTileManager tileManager = ServerTileManager.getInstance();
        // A null tile manager counts as tiles not ready instead of failing, so this reply is
        // always sent.
        boolean tilesReady = tileManager != null && tileManager.hasProcessedTiles();

        File configDir = ModDirectories.getServerConfigDir(player.method_5682());
        MapLayersConfig cfg = MapLayersConfig.loadFromDirectory(configDir);
        // imageLayersAvailable is true when at least one layer's image resolves, but
        // imageLayerCount counts every configured layer. Example: 3 layers with 1 resolvable gives
        // true and 3.
        int usableCount = 0;
        for (MapImageLayer layer : cfg.getLayers()) {
            if (layer.hasResolvableImage(configDir)) {
                usableCount++;
            }
        }
        boolean imageLayersAvailable = usableCount > 0;
        int imageLayerCount = cfg.getLayers().size();
        
        TileAvailabilityPayload payload = new TileAvailabilityPayload(tilesReady, imageLayersAvailable, imageLayerCount);
        class_2540 buf = new class_2540(Unpooled.buffer());
        TileAvailabilityPayload.write(buf, payload);
        ServerPlayNetworking.send(player, RegionPackets.TILE_AVAILABILITY, buf);
    }
    
    /**
     * Handle request to process all tile variants for faster loading.
     */
    private static void handleProcessTilesRequest(ProcessTilesRequestPayload payload, class_3222 player) {
        // Unlike the editor handlers, this one answers in chat, not with MapUiFeedback.
        if (!PermissionHelper.hasPermission(player, "ardaregions.admin")) {
            player.method_7353(class_2561.method_43470("§c[ArdaRegions] You don't have permission to perform this action.§r"), false);
            return;
        }
        
        try {
            player.method_7353(class_2561.method_43470("Starting tile processing... This may take a while."), false);
            
            // Get ServerTileManager to access BlueMap path
            ServerTileManager tileManager = ServerTileManager.getInstance();
            if (tileManager == null) {
                player.method_7353(class_2561.method_43470("§cError: ServerTileManager not initialized!§r"), false);
                return;
            }
            
            String bluemapPath = tileManager.getBluemapBasePath();
            if (bluemapPath == null || bluemapPath.isEmpty()) {
                player.method_7353(class_2561.method_43470("§cError: BlueMap path not configured!§r"), false);
                return;
            }
            
            // Get output directory
            File outputDir = new File(System.getProperty("user.dir"), "ardaregions");
            
            // Process all tiles asynchronously (doesn't block server tick)
            CompletableFuture.runAsync(() -> {
                // runAsync without an executor runs on the common ForkJoinPool, not on
                // TILE_LOADING_POOL, so a long bulk run does not hold up tile streaming threads.
                try {
                    // Send start message
                    player.method_5682().execute(() -> {
                        player.method_7353(class_2561.method_43470("Starting tile processing with maximum resources..."), false);
                    });
                    
                    // Create processor
                    BulkTileProcessor processor = new BulkTileProcessor(bluemapPath, outputDir);
                    
                    // Process tiles (this can take a while)
                    BulkTileProcessor.ProcessingStats stats;
                    try {
                        stats = processor.processAllTiles();
                    } finally {
                        // The finally block shuts the processor down even when processAllTiles
                        // throws; the exception then goes on to the outer catch, which reports it
                        // in chat.
                        processor.shutdown();
                    }
                    
                    // Invalidate cache so new tiles are detected
                    ServerTileManager.getInstance().invalidateProcessedTilesCache();
                    
                    // Send completion message
                    String message = String.format("§aTile processing complete!§r Processed §e%d§r tiles in §e%.2f§r seconds. Errors: §c%d§r", 
                        stats.tilesProcessed, stats.durationMs / 1000.0, stats.errors);
                    // Chat messages are sent through the server thread, because this code runs on
                    // a pool thread.
                    player.method_5682().execute(() -> {
                        player.method_7353(class_2561.method_43470(message), false);
                        if (stats.tilesProcessed > 0) {
                            // Speed is shown only when at least one tile was processed. Example:
                            // 1200 tiles in 30000 ms gives 40.0 tiles/second.
                            double tilesPerSecond = stats.tilesProcessed / (stats.durationMs / 1000.0);
                            player.method_7353(class_2561.method_43470(String.format(
                                "Processing speed: §e%.1f§r tiles/second", tilesPerSecond)), false);
                        }
                    });
                    
                } catch (Exception e) {
                    String errorMsg = "§cError processing tiles: " + e.getMessage() + "§r";
                    player.method_5682().execute(() -> {
                        player.method_7353(class_2561.method_43470(errorMsg), false);
                    });
                }
            });
            
        } catch (Exception e) {
            // Catches only failures during setup on the server thread; the async part reports its
            // own errors in chat.
            player.method_7353(class_2561.method_43470("§cError: " + e.getMessage() + "§r"), false);
        }
    }
    
    private static void handleResetProgressRequest(ResetProgressRequestPayload payload, class_3222 player) {
        // A command source for the requesting player is built so the reset can reuse the
        // ResetProgressCommand logic.
        class_2168 source = player.method_5682().method_3739().method_9232(player).method_9227(player.method_51469());
        
        // A null target means the player resets their own progress and needs no admin permission;
        // naming any target requires admin.
        if (payload.targetPlayer() == null) {
            // Reset own progress - no admin permission required
            ResetProgressCommand.executeResetSelf(source);
        } else {
            // Reset other player progress - requires admin permission
            if (!PermissionHelper.hasPermission(player, "ardaregions.admin")) {
                player.method_7353(class_2561.method_43470("§c[ArdaRegions] You don't have permission to reset other players' progress.§r"), false);
                return;
            }
            ResetProgressCommand.executeResetOther(source, payload.targetPlayer());
        }
    }
    
    private static void handlePermissionCheckRequest(PermissionCheckPayload payload, class_3222 player) {
        // Answers for any permission string the client names. The request id is echoed back so the
        // client can match each reply to its request when several are pending.
        boolean hasPermission = PermissionHelper.hasPermission(player, payload.permission());
        PermissionCheckResponsePayload response = new PermissionCheckResponsePayload(hasPermission, payload.requestId());
        class_2540 buf = new class_2540(Unpooled.buffer());
        PermissionCheckResponsePayload.write(buf, response);
        ServerPlayNetworking.send(player, RegionPackets.PERMISSION_CHECK_RESPONSE, buf);
    }
}
