package mc.ardacraft.ardaregions.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import mc.ardacraft.ardaregions.api.ArdaRegionsAPIImpl;
import mc.ardacraft.ardaregions.api.data.ApiRegion;
import mc.ardacraft.ardaregions.api.event.RegionCreatedEvent;
import mc.ardacraft.ardaregions.api.event.RegionDeletedEvent;
import mc.ardacraft.ardaregions.api.event.RegionDiscoveredEvent;
import mc.ardacraft.ardaregions.api.event.RegionUpdatedEvent;
import mc.ardacraft.ardaregions.config.GameplayServerConfig;
import mc.ardacraft.ardaregions.data.DatabaseManager;
import mc.ardacraft.ardaregions.data.DatabaseRegionDataSource;
import mc.ardacraft.ardaregions.data.EditorViewContextStore;
import mc.ardacraft.ardaregions.data.IRegionDataSource;
import mc.ardacraft.ardaregions.data.PlayerDiscoveryDataSource;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.math.PolygonUtils;
import mc.ardacraft.ardaregions.util.AgentDebugLog;
import mc.ardacraft.ardaregions.util.RegionDebugLog;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side region manager responsible for loading, managing, and persisting
 * region data from the database. This class opens the database on server
 * startup and closes it on shutdown.
 * 
 * Access this class through the singleton instance via getInstance().
 * 
 * @see DatabaseRegionDataSource
 * @see DatabaseManager
 * @see IRegionDataSource
 */
public class ServerRegionManager {

    private static ServerRegionManager instance;
    private final IRegionDataSource dataSource;
    private final PlayerDiscoveryDataSource discoveryDataSource;
    private Map<String, Region> regions;
    private final Map<UUID, Set<String>> playerDiscoveries;
    private MinecraftServer server;
    private final Gson gson;
    /**
     * Lock order when both are held is discoveriesLock then regionsLock (see addDiscoveredRegion);
     * taking them in the other order elsewhere could deadlock.
     */
    private final Object regionsLock = new Object();
    private final Object discoveriesLock = new Object();
    /** Guards {@link #editorViewContext}. */
    private final Object editorViewLock = new Object();
    private EditorViewContextStore.EditorViewContext editorViewContext =
            EditorViewContextStore.EditorViewContext.defaults();
    /**
     * Volatile because it is written under regionsLock but read and cleared in
     * consumeLastSaveFailureDetail without any lock.
     */
    private volatile String lastSaveFailureDetail;

    /**
     * Private constructor for singleton pattern.
     * Initializes database data source, discovery data source, region
     * collections, and JSON serializer.
     */
    private ServerRegionManager() {
        this.dataSource = new DatabaseRegionDataSource();
        this.discoveryDataSource = new PlayerDiscoveryDataSource();
        this.regions = new HashMap<>();
        this.playerDiscoveries = new HashMap<>();
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }

    /**
     * Initializes the server region manager singleton.
     * Should be called once during server initialization.
     * Registers server lifecycle event handlers for database management.
     */
    public static void initialize() {
        // Not synchronized: two threads calling this at once could both construct an instance and
        // register the lifecycle handlers twice.
        if (instance == null) {
            instance = new ServerRegionManager();
            // Register lifecycle events for database management
            instance.registerLifecycleEvents();
        }
    }

    /**
     * Gets the singleton instance of the server region manager.
     * Automatically initializes if not already initialized.
     * 
     * @return the server region manager instance
     */
    public static ServerRegionManager getInstance() {
        if (instance == null) {
            initialize();
        }
        return instance;
    }

    /**
     * Registers server lifecycle event handlers for database management.
     * Opens database connection on server start and closes it on server stop.
     */
    private void registerLifecycleEvents() {
        // Open database connection when server starts
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            this.server = server;
            DatabaseManager dbm = DatabaseManager.getInstance(server);
            try {
                // The discovery database base is set before any region database is opened, and a
                // config failure is only logged so startup continues.
                GameplayServerConfig gameplay = GameplayServerConfig.load(server);
                dbm.setDiscoveryDatabaseBase(gameplay.getDiscoveryDatabaseBase());
            } catch (SQLException e) {
                System.err.println("[ArdaRegions] Failed to apply discovery database config: " + e.getMessage());
            }
            // The view context must be loaded before the database is opened, because its database
            // key picks which region database to open.
            loadEditorViewContext(server);
            try {
                String dbKey = getEditorViewDatabaseKey();
                // An empty or missing key falls back to the default database name so something is
                // always opened.
                if (dbKey == null || dbKey.isBlank()) {
                    dbKey = "ardaregions";
                }
                dbm.openRegionDatabase(dbKey);
            } catch (SQLException e) {
                System.err.println("[ArdaRegions] Failed to open region database: " + e.getMessage());
            }
            // Load regions after database is opened
            loadRegions();
        });

        // Once the server has started, reset invalid view world / DB names to defaults and reopen the database if it changed.
        ServerLifecycleEvents.SERVER_STARTED.register(started -> {
            try {
                // The check runs again once worlds are loaded, since at SERVER_STARTING the world
                // list may still be empty and validation would use the overworld fallback.
                String dbBefore = getEditorViewDatabaseKey();
                ensureSensibleEditorViewContext(started);
                String dbAfter = getEditorViewDatabaseKey();
                // The database is reopened and regions reloaded only when validation changed the
                // key, to avoid a second load on a normal start.
                if (!Objects.equals(dbBefore, dbAfter)) {
                    String key = dbAfter != null && !dbAfter.isBlank() ? dbAfter : "ardaregions";
                    DatabaseManager.getInstance(started).openRegionDatabase(key);
                    loadRegions();
                }
            } catch (Exception e) {
                System.err.println("[ArdaRegions] Deferred editor view validation failed: " + e.getMessage());
            }
        });
        
        // Save discoveries and close database when server stops
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            try {
                // Discoveries are saved before the database is closed; the two try blocks keep a
                // save failure from skipping the close.
                saveAllPlayerDiscoveries();
            } catch (Exception e) {
                System.err.println("[ArdaRegions] Error saving player discoveries during shutdown: " + e.getMessage());
            }
            try {
            DatabaseManager.getInstance().close();
            } catch (Exception e) {
                System.err.println("[ArdaRegions] Error closing database during shutdown: " + e.getMessage());
            }
        });
    }

    /**
     * Loads all regions from the database into memory.
     * This method should be called after the database is opened.
     */
    public void loadRegions() {
        synchronized (regionsLock) {
            // The map is replaced rather than merged, so in-memory edits not yet saved are lost.
            this.regions = dataSource.loadRegions();
        }
    }

    private void loadEditorViewContext(MinecraftServer server) {
        try {
            synchronized (editorViewLock) {
                editorViewContext = EditorViewContextStore.load();
            }
            // Runs outside editorViewLock because it takes that lock itself and does file and
            // database work.
            ensureSensibleEditorViewContext(server);
        } catch (Exception e) {
            System.err.println("[ArdaRegions] Failed to load editor view context: " + e.getMessage());
        }
    }

    /**
     * If the stored view context references unknown worlds or missing database files,
     * replaces them with {@link #pickDefaultEditorWorld(List)} / {@link #pickDefaultEditorDatabase(List)} and persists.
     * Does nothing when {@code server} is null.
     */
    private void ensureSensibleEditorViewContext(MinecraftServer server) {
        if (server == null) {
            return;
        }
        List<String> worlds = EditorViewOptionsDiscovery.listWorldIds(server);
        List<String> dbs = EditorViewOptionsDiscovery.listDatabaseBaseNames(server);
        String cw;
        String cd;
        synchronized (editorViewLock) {
            cw = editorViewContext.viewWorld();
            cd = editorViewContext.viewDatabaseKey();
        }
        boolean badWorld = cw == null || cw.isBlank() || !editorWorldKnownOnServer(worlds, cw);
        // Database keys must match a file base name exactly; unlike worlds, no normalization is
        // applied.
        boolean badDb = cd == null || cd.isBlank() || !dbs.contains(cd);
        if (!badWorld && !badDb) {
            return;
        }
        // Only the invalid half is replaced, so a valid world stays when only the database is bad
        // and the reverse.
        String nextWorld = badWorld ? pickDefaultEditorWorld(worlds) : cw;
        String nextDb = badDb ? pickDefaultEditorDatabase(dbs) : cd;
        try {
            EditorViewContextStore.EditorViewContext next = new EditorViewContextStore.EditorViewContext(nextDb, nextWorld);
            // The context is persisted before memory is updated; if saving throws, the in-memory
            // context keeps the old, invalid values.
            EditorViewContextStore.save(next);
            synchronized (editorViewLock) {
                editorViewContext = next;
            }
        } catch (SQLException e) {
            System.err.println("[ArdaRegions] Failed to apply default editor view context: " + e.getMessage());
        }
    }

    /**
     * Exact id or {@link PolygonUtils#normalizeWorldName} match.
     */
    private static boolean editorWorldKnownOnServer(List<String> worlds, String candidate) {
        if (candidate == null || candidate.isBlank() || worlds == null) {
            return false;
        }
        if (worlds.contains(candidate)) {
            return true;
        }
        String normalizedCandidate = PolygonUtils.normalizeWorldName(candidate);
        if (normalizedCandidate == null || normalizedCandidate.isEmpty()) {
            return false;
        }
        for (String w : worlds) {
            if (w == null || w.isBlank()) {
                continue;
            }
            if (w.equals(candidate)) {
                return true;
            }
            String nw = PolygonUtils.normalizeWorldName(w);
            if (normalizedCandidate.equals(nw)) {
                return true;
            }
        }
        return false;
    }

    private static String pickDefaultEditorWorld(List<String> worlds) {
        if (worlds == null || worlds.isEmpty()) {
            return "minecraft:overworld";
        }
        if (worlds.contains("minecraft:overworld")) {
            return "minecraft:overworld";
        }
        for (String w : worlds) {
            // Prefers any id whose normalized name is "overworld" before falling back to the first
            // entry in sorted order.
            if (w != null && "overworld".equals(PolygonUtils.normalizeWorldName(w))) {
                return w;
            }
        }
        return worlds.get(0);
    }

    private static String pickDefaultEditorDatabase(List<String> dbs) {
        if (dbs == null || dbs.isEmpty()) {
            return "ardaregions";
        }
        if (dbs.contains("ardaregions")) {
            return "ardaregions";
        }
        return dbs.get(0);
    }

    public String getEditorViewDatabaseKey() {
        synchronized (editorViewLock) {
            return editorViewContext.viewDatabaseKey();
        }
    }

    public String getEditorViewWorld() {
        synchronized (editorViewLock) {
            return editorViewContext.viewWorld();
        }
    }

    /**
     * Persists the view context, updates the in-memory context, and opens the region database.
     *
     * @param viewDatabaseKey region database base name
     * @param viewWorld dimension id to view
     */
    public void applyEditorViewContext(String viewDatabaseKey, String viewWorld) throws SQLException {
        // Nulls are stored as empty strings, and an empty key is passed straight to
        // openRegionDatabase without the default-name fallback used at startup.
        String db = viewDatabaseKey != null ? viewDatabaseKey : "";
        String w = viewWorld != null ? viewWorld : "";
        EditorViewContextStore.EditorViewContext next = new EditorViewContextStore.EditorViewContext(db, w);
        // Saving comes first, so a failed save throws before memory changes or the database
        // switches.
        EditorViewContextStore.save(next);
        synchronized (editorViewLock) {
            editorViewContext = next;
        }
        // This does not reload regions; callers must follow with
        // reloadRegionsAfterEditorViewChange, or the map still holds the previous database's
        // regions.
        DatabaseManager.getInstance().openRegionDatabase(db);
    }

    public void reloadRegionsAfterEditorViewChange(MinecraftServer server) {
        loadRegions();
        if (server == null) {
            return;
        }
        // Online players' cached discoveries are dropped and reread, since region ids in the new
        // database may differ.
        for (class_3222 p : server.method_3760().method_14571()) {
            UUID id = p.method_5667();
            synchronized (discoveriesLock) {
                playerDiscoveries.remove(id);
            }
            loadPlayerDiscoveries(id);
        }
    }

    /**
     * Saves all regions to the database.
     * 
     * @return true if save was successful, false otherwise
     */
    public boolean saveRegions() {
        synchronized (regionsLock) {
            // Cleared at the start so a successful save leaves no stale failure text.
            lastSaveFailureDetail = null;
            // Save regions to database
            Optional<String> err = dataSource.saveRegions(regions);
            if (err.isPresent()) {
                lastSaveFailureDetail = err.get();
                System.err.println("[ArdaRegions] saveRegions failed: " + err.get());
                // Reload regions to keep in-memory state consistent with database
                this.regions = dataSource.loadRegions();
                return false;
            }
            logPolygonWorldsAfterSuccessfulSave();
            return true;
        }
    }

    /**
     * Returns details from the last failed {@link #saveRegions()} and clears it.
     */
    public String consumeLastSaveFailureDetail() {
        String s = lastSaveFailureDetail;
        lastSaveFailureDetail = null;
        return s;
    }

    private void logPolygonWorldsAfterSuccessfulSave() {
        if (!RegionDebugLog.ENABLED) {
            return;
        }
        Map<String, Integer> counts = new TreeMap<>();
        int nonOverworldPolygons = 0;
        // Called while regionsLock is held by saveRegions, so iterating the map here is
        // consistent.
        for (Region r : regions.values()) {
            for (Polygon p : r.getPolygons()) {
                String raw = p.getWorld();
                String nw = PolygonUtils.normalizeWorldName(raw);
                String key = (nw == null || nw.isEmpty()) ? "?" : nw;
                counts.merge(key, 1, Integer::sum);
                // Polygons whose world normalizes to empty are counted under "?" and also logged
                // as non-overworld; only null is excluded.
                if (nw != null && !"overworld".equals(nw)) {
                    nonOverworldPolygons++;
                    RegionDebugLog.srv("saved polygon in non-overworld: regionId=" + r.getId()
                            + " worldRaw=\"" + raw + "\" normalized=\"" + nw + "\"");
                }
            }
        }
        RegionDebugLog.srv("saveRegions ok; polygon counts by normalized world=" + counts
                + " nonOverworldPolygonCount=" + nonOverworldPolygons);
    }

    /**
     * Gets a copy of all loaded regions.
     * 
     * @return a map of region IDs to Region objects
     */
    public Map<String, Region> getAllRegions() {
        synchronized (regionsLock) {
            // Shallow copy: the map is new but the Region objects are shared.
            return new HashMap<>(regions);
        }
    }

    /**
     * Fresh read of the regions in the discovery database (not the in-memory map);
     * empty if the data source is not a {@link DatabaseRegionDataSource}.
     */
    public Map<String, Region> loadGameplayRegionsSnapshotForSync() {
        if (dataSource instanceof DatabaseRegionDataSource dr) {
            return dr.loadRegionsFromDiscoveryDatabase();
        }
        return new HashMap<>();
    }

    /**
     * Gets a region by its ID.
     * 
     * @param id the region ID
     * @return the region, or null if not found
     */
    public Region getRegion(String id) {
        synchronized (regionsLock) {
            return regions.get(id);
        }
    }

    // ==================== Player Discovery Methods ====================

    /**
     * Loads player discoveries from the database into memory.
     * If the player's discoveries are already loaded, returns the cached version.
     * 
     * @param playerId the player's UUID
     * @return a set of discovered region IDs
     */
    public Set<String> loadPlayerDiscoveries(UUID playerId) {
        // Check if already loaded
        synchronized (discoveriesLock) {
            if (playerDiscoveries.containsKey(playerId)) {
                // Returns a copy so callers cannot change the cached set.
                return new HashSet<>(playerDiscoveries.get(playerId));
            }
        }

        // Read outside the lock; two concurrent first loads may both query and the later put wins.
        Set<String> discoveries = discoveryDataSource.loadDiscoveries(playerId);
        synchronized (discoveriesLock) {
            playerDiscoveries.put(playerId, discoveries);
        }
        return new HashSet<>(discoveries);
    }

    /**
     * Saves a specific player's discoveries to the database.
     * Only saves discoveries for regions that still exist.
     * 
     * @param playerId the player's UUID
     */
    public void savePlayerDiscoveries(UUID playerId) {
        // Held through the save, so a discovery added meanwhile is neither lost nor overwritten.
        synchronized (discoveriesLock) {
            Set<String> discoveries = playerDiscoveries.get(playerId);
            if (discoveries == null) {
                return;
            }

            // Validate that discovered regions still exist
            Set<String> validDiscoveries = new HashSet<>();
            synchronized (regionsLock) {
                for (String regionId : discoveries) {
                    if (regions.containsKey(regionId)) {
                        validDiscoveries.add(regionId);
                    }
                }
            }

            // Update in-memory set with only valid discoveries
            if (!validDiscoveries.equals(discoveries)) {
                playerDiscoveries.put(playerId, validDiscoveries);
            }

            // Save to database
            discoveryDataSource.saveDiscoveries(playerId, validDiscoveries);
        }
    }

    /**
     * Saves all players' discoveries to the database.
     * Called during server shutdown.
     */
    private void saveAllPlayerDiscoveries() {
        // Iterates the live key set while savePlayerDiscoveries may put into the same map;
        // replacing an existing key does not change the key set.
        for (UUID playerId : playerDiscoveries.keySet()) {
            savePlayerDiscoveries(playerId);
        }
    }

    /**
     * Adds a region to a player's discoveries.
     * 
     * @param playerId the player's UUID
     * @param regionId the region ID to add
     * @return true if the region was added (false if already discovered or the region doesn't exist)
     */
    public boolean addDiscoveredRegion(UUID playerId, String regionId) {
        boolean wasNew;
        synchronized (discoveriesLock) {
            // An empty set is cached even when the method later returns false, so a player with no
            // prior load now looks loaded with no discoveries.
            Set<String> discoveries = playerDiscoveries.computeIfAbsent(playerId, k -> new HashSet<>());
            if (discoveries.contains(regionId)) {
                return false; // Already discovered
            }
            
            // Check if region exists
            synchronized (regionsLock) {
                if (!regions.containsKey(regionId)) {
                    return false; // Region doesn't exist
                }
            }
            
            discoveries.add(regionId);
            wasNew = true;
        }
        
        // Save to database immediately
        if (wasNew) {
            // The row is written per discovery, so a discovery is stored without waiting for
            // shutdown.
            discoveryDataSource.addDiscovery(playerId, regionId);
        }

        JsonObject data = new JsonObject();
        Region resolved;
        synchronized (regionsLock) {
            resolved = regions.get(regionId);
        }
        data.addProperty("playerId", playerId.toString());
        data.addProperty("regionId", regionId != null ? regionId : "");
        data.addProperty("wasNew", wasNew);
        data.addProperty("resolvedRegionFound", resolved != null);
        data.addProperty("resolvedParentId", resolved != null && resolved.getParentId() != null ? resolved.getParentId() : "");
        // This takes discoveriesLock again; it is safe only because the earlier synchronized block
        // has already ended.
        data.addProperty("playerDiscoveryCount", getDiscoveredRegions(playerId).size());
        AgentDebugLog.log("initial", "H3", "ServerRegionManager.java:addDiscoveredRegion", "discovery event dispatch context", data);

        // The event fires only for new discoveries, since every earlier path returns false first.
        RegionDiscoveredEvent.EVENT.invoker().onRegionDiscovered(playerId, regionId);
        return wasNew;
    }

    /**
     * Gets all regions discovered by a player.
     * 
     * @param playerId the player's UUID
     * @return a set of discovered region IDs
     */
    public Set<String> getDiscoveredRegions(UUID playerId) {
        synchronized (discoveriesLock) {
            return new HashSet<>(playerDiscoveries.getOrDefault(playerId, new HashSet<>()));
        }
    }

    /**
     * Checks if a player has discovered a specific region.
     * 
     * @param playerId the player's UUID
     * @param regionId the region ID to check
     * @return true if the region was discovered
     */
    public boolean hasDiscovered(UUID playerId, String regionId) {
        synchronized (discoveriesLock) {
            Set<String> discoveries = playerDiscoveries.get(playerId);
            if (discoveries != null) {
                return discoveries.contains(regionId);
            }
        }
        
        // Fall back to database query if not cached
        return discoveryDataSource.hasDiscovered(playerId, regionId);
    }

    /**
     * Resets a player's discovered regions.
     * 
     * @param playerId the player's UUID
     */
    public void resetPlayerDiscoveries(UUID playerId) {
        synchronized (discoveriesLock) {
            // An empty set is cached rather than removing the entry, so later reads do not fall
            // back to the database.
            playerDiscoveries.put(playerId, new HashSet<>());
        }
        discoveryDataSource.resetDiscoveries(playerId);
    }

    // ==================== Region Management Methods ====================

    /**
     * Creates a new region and saves it to the database.
     * Validates that the region ID doesn't already exist, parent exists (if
     * specified),
     * and that setting the parent wouldn't create a cycle.
     * 
     * @param region the region to create
     * @return true if created successfully, false otherwise
     */
    public boolean createRegion(Region region) {
        // Cleared outside regionsLock before validation, so a failure detail from another thread's
        // save can be lost.
        lastSaveFailureDetail = null;
        synchronized (regionsLock) {
            // Check if region ID already exists
            if (regions.containsKey(region.getId())) {
                System.err.println("[ArdaRegions] Cannot create region - ID already exists: " + region.getId());
                return false;
            }

            // Check if parent exists (if specified)
            if (region.getParentId() != null && !regions.containsKey(region.getParentId())) {
                System.err.println(
                        "[ArdaRegions] Cannot create region - parent does not exist: " + region.getParentId());
                return false;
            }

            // Check for cycles (especially if region is its own parent)
            if (wouldCreateCycleForNewRegion(region)) {
                System.err.println("[ArdaRegions] Cannot create region - would create cycle: " + region.getId());
                return false;
            }

            // Add region to in-memory map
            regions.put(region.getId(), region);

            // Update parent's children list to include this new region
            if (region.getParentId() != null) {
                Region parent = regions.get(region.getParentId());
                if (parent != null) {
                    // Rebuild the parent with the updated children list
                    List<String> updatedChildrenIds = new ArrayList<>(parent.getChildrenIds());
                    if (!updatedChildrenIds.contains(region.getId())) {
                        updatedChildrenIds.add(region.getId());
                    }

                    // Regions are rebuilt rather than changed in place, so the parent's children
                    // list is passed as a new copy.
                    Region updatedParent = new Region(
                            parent.getId(),
                            parent.getName(),
                            parent.getPolygons(),
                            parent.getParentId(),
                            updatedChildrenIds,
                            parent.getMetadata());
                    regions.put(parent.getId(), updatedParent);
                }
            }
        }

        // Save immediately.
        if (!saveRegions()) {
            return false;
        }

        // Dispatch event
        ApiRegion apiRegion = ArdaRegionsAPIImpl.toApiRegion(region);
        if (apiRegion != null) {
            RegionCreatedEvent.EVENT.invoker().onRegionCreated(apiRegion);
        }

        return true;
    }

    /**
     * Updates an existing region and saves it to the database.
     * Validates that parent exists (if changed) and that the update doesn't create
     * a cycle.
     * 
     * @param id            the ID of the region to update
     * @param updatedRegion the updated region data
     * @return true if updated successfully, false otherwise
     */
    public boolean updateRegion(String id, Region updatedRegion) {
        lastSaveFailureDetail = null;
        Region oldRegion;
        synchronized (regionsLock) {
            // Check if region exists
            if (!regions.containsKey(id)) {
                System.err.println("[ArdaRegions] Cannot update region - does not exist: " + id);
                return false;
            }

            // Validate parent exists (if changed)
            if (updatedRegion.getParentId() != null && !regions.containsKey(updatedRegion.getParentId())) {
                System.err.println(
                        "[ArdaRegions] Cannot update region - parent does not exist: " + updatedRegion.getParentId());
                return false;
            }

            // Check if the update would create a cycle
            if (wouldCreateCycle(updatedRegion)) {
                System.err.println("[ArdaRegions] Cannot update region - would create cycle: " + id);
                return false;
            }

            oldRegion = regions.get(id);

            // Update old parent's children list if parent changed
            String oldParentId = oldRegion.getParentId();
            String newParentId = updatedRegion.getParentId();

            // Remove from old parent's children list
            if (oldParentId != null && !oldParentId.equals(newParentId)) {
                Region oldParent = regions.get(oldParentId);
                if (oldParent != null) {
                    List<String> updatedOldParentChildren = new ArrayList<>(oldParent.getChildrenIds());
                    updatedOldParentChildren.remove(id);

                    Region updatedOldParent = new Region(
                            oldParent.getId(),
                            oldParent.getName(),
                            oldParent.getPolygons(),
                            oldParent.getParentId(),
                            updatedOldParentChildren,
                            oldParent.getMetadata());
                    regions.put(oldParentId, updatedOldParent);
                }
            }

            // Add to new parent's children list
            if (newParentId != null && !newParentId.equals(oldParentId)) {
                Region newParent = regions.get(newParentId);
                if (newParent != null) {
                    List<String> updatedNewParentChildren = new ArrayList<>(newParent.getChildrenIds());
                    if (!updatedNewParentChildren.contains(id)) {
                        updatedNewParentChildren.add(id);
                    }

                    Region updatedNewParent = new Region(
                            newParent.getId(),
                            newParent.getName(),
                            newParent.getPolygons(),
                            newParent.getParentId(),
                            updatedNewParentChildren,
                            newParent.getMetadata());
                    regions.put(newParentId, updatedNewParent);
                }
            }

            // Update region in memory
            regions.put(id, updatedRegion);
        }

        // Save immediately, as create/delete do.
        if (!saveRegions()) {
            return false;
        }

        // Dispatch event
        ApiRegion oldApiRegion = ArdaRegionsAPIImpl.toApiRegion(oldRegion);
        ApiRegion newApiRegion = ArdaRegionsAPIImpl.toApiRegion(updatedRegion);
        if (newApiRegion != null) {
            // The old API region may be null; only a null new region skips the event.
            RegionUpdatedEvent.EVENT.invoker().onRegionUpdated(oldApiRegion, newApiRegion);
        }

        return true;
    }

    /**
     * Deletes a region and saves the remaining regions to the database.
     * Validates that the region has no children.
     * 
     * @param id the ID of the region to delete
     * @return true if deleted successfully, false otherwise
     */
    public boolean deleteRegion(String id) {
        lastSaveFailureDetail = null;
        synchronized (regionsLock) {
            // Check if region exists
            if (!regions.containsKey(id)) {
                System.err.println("[ArdaRegions] Cannot delete region - does not exist: " + id);
                return false;
            }

            // Check if region has children
            for (Region region : regions.values()) {
                if (id.equals(region.getParentId())) {
                    System.err.println("[ArdaRegions] Cannot delete region - has children: " + id);
                    return false;
                }
            }

            // The removed id stays in players' discovery sets until savePlayerDiscoveries filters
            // it out.
            Region removed = regions.remove(id);

            // Remove from the parent's children list, as updateRegion does when the parent changes
            Region parent = removed.getParentId() != null ? regions.get(removed.getParentId()) : null;
            if (parent != null) {
                List<String> parentChildren = new ArrayList<>(parent.getChildrenIds());
                parentChildren.remove(id);
                regions.put(parent.getId(), new Region(parent.getId(), parent.getName(), parent.getPolygons(),
                        parent.getParentId(), parentChildren, parent.getMetadata()));
            }
        }

        // Save immediately, as create/update do.
        if (!saveRegions()) {
            return false;
        }

        // Dispatch event
        RegionDeletedEvent.EVENT.invoker().onRegionDeleted(id);

        return true;
    }

    /**
     * Checks if updating a region to the given state would create a cycle in the
     * parent-child graph.
     * A cycle occurs if following the parent chain from the updated region leads
     * back to the same region.
     * 
     * @param updatedRegion the region after the update
     * @return true if the update would create a cycle
     */
    private boolean wouldCreateCycle(Region updatedRegion) {
        synchronized (regionsLock) {
            if (updatedRegion.getParentId() == null) {
                return false; // No parent, can't create cycle
            }

            // Follow the parent chain from the updated region's new parent
            Set<String> visited = new HashSet<>();
            String currentId = updatedRegion.getParentId();

            // The walk stops at a missing parent id, which counts as the chain's root, not a
            // cycle.
            while (currentId != null) {
                // If we reach back to the updated region, we have a cycle
                if (currentId.equals(updatedRegion.getId())) {
                    return true;
                }

                // If we've visited this node before, we have a cycle (safety check)
                if (visited.contains(currentId)) {
                    return true;
                }

                visited.add(currentId);

                // Move to the next parent
                Region parent = regions.get(currentId);
                currentId = parent != null ? parent.getParentId() : null;
            }

            return false;
        }
    }

    /**
     * Checks if creating a new region would create a cycle.
     * Used to prevent a region from being its own parent.
     * 
     * @param newRegion the region to create
     * @return true if creating the region would create a cycle
     */
    private boolean wouldCreateCycleForNewRegion(Region newRegion) {
        // Same walk as wouldCreateCycle; for a new id a cycle can only come from a parent chain
        // that already loops or names the new id.
        synchronized (regionsLock) {
            // No parent, can't create cycle
            if (newRegion.getParentId() == null) {
                return false;
            }

            // Check for cycles if we follow the parent chain
            Set<String> visited = new HashSet<>();
            String currentId = newRegion.getParentId();

            while (currentId != null) {
                // If we reach back to the new region, we have a cycle
                if (currentId.equals(newRegion.getId())) {
                    return true;
                }

                // If we've visited this node before, we have a cycle (safety check)
                if (visited.contains(currentId)) {
                    return true;
                }

                visited.add(currentId);

                // Move to the next parent
                Region parent = regions.get(currentId);
                currentId = parent != null ? parent.getParentId() : null;
            }

            return false;
        }
    }

}
