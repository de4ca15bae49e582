package mc.ardacraft.ardaregions.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mc.ardacraft.ardaregions.client.network.ClientNetworkHandler;
import mc.ardacraft.ardaregions.client.screen.RegionMapScreen;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.math.PolygonUtils;
import mc.ardacraft.ardaregions.network.EditorViewOptionsPayload;
import mc.ardacraft.ardaregions.util.AgentDebugLog;

import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Client-side region manager for discovery UI
 * Handles gameplay hierarchy separately from editor/map‑list data.
 */
public class ClientRegionManager {
    
    private final class_310 client;
    private Map<String, Region> regions;
    private Set<String> discoveredRegions;
    private Map<String, Region> gameplayRegions;
    private Map<Region, double[]> regionBoundsCache;     // Editor/map‑list bounds cache
    private Map<String, List<Region>> regionsByWorld;    // Editor/map‑list world index
    private Map<Region, double[]> gameplayRegionBoundsCache;   // Gameplay bounds cache
    private Map<String, List<Region>> gameplayRegionsByWorld;  // Gameplay world index
    private List<Region> currentRegionChain;
    private Region currentDeepestRegion;

    public Map<Region, double[]> getRegionBoundsCache() {
        return regionBoundsCache;
    }

    private String editorViewDatabaseKey = "";
    private String editorViewWorld = "";
    /** World ids offered in the editor world picker. */
    private List<String> editorWorldChoices = List.of();
    /** Database base names offered in the editor database picker. */
    private List<String> editorDatabaseChoices = List.of();
    private class_2338 lastCheckedPos;
    private int tickCounter;
    
    private static final int UPDATE_INTERVAL_TICKS = 10; 
    private static final int DISCOVERY_GRACE_TICKS = 20; // 1 second grace after applying gameplay hierarchy

    private int discoveryGraceTicks = 0;
    
    // Discovery notification state
    private DiscoveryNotification currentNotification;
    
    public ClientRegionManager() {
        this.client = class_310.method_1551();
        this.regions = new HashMap<>();
        this.discoveredRegions = new HashSet<>();
        this.gameplayRegions = new HashMap<>();
        this.regionBoundsCache = new HashMap<>();
        this.regionsByWorld = new HashMap<>();
        this.gameplayRegionBoundsCache = new HashMap<>();
        this.gameplayRegionsByWorld = new HashMap<>();
        this.currentRegionChain = new ArrayList<>();
        this.currentDeepestRegion = null;
        this.lastCheckedPos = null;
        this.tickCounter = 0;
    }
    
    /**
     * Reset discovery state (called after gameplay hierarchy data is applied).
     * Grace period prevents re-discovery of regions that were just synced.
     */
    public void resetDiscoveryGrace() {
        // Suppresses discovery checks for the next 20 ticks, so regions the player is already
        // standing in when a new gameplay hierarchy arrives are not reported again before the
        // discovered set catches up.
        this.discoveryGraceTicks = DISCOVERY_GRACE_TICKS;

        // Clearing the chain and position forces the first check after the grace period to run a
        // full lookup, even if the player has not moved, and to treat any region found as newly
        // entered.
        currentRegionChain = new ArrayList<>();
        currentDeepestRegion = null;
        lastCheckedPos = null;
        tickCounter = 0;
    }
    
    /**
     * Called every client tick
     */
    public void tick() {
        class_746 player = client.field_1724;
        if (player == null || gameplayRegions.isEmpty()) {
            return;
        }
        
        // While the grace period runs, the tick counter is not advanced, so the update interval
        // starts counting only after the grace ends.
        if (discoveryGraceTicks > 0) {
            discoveryGraceTicks--;
            return;
        }

        // Region checks run at most once every 10 ticks, and only when the block position differs
        // from the last checked one.
        tickCounter++;
        if (tickCounter < UPDATE_INTERVAL_TICKS) {
            return;
        }
        tickCounter = 0;
        
        class_2338 currentPos = player.method_24515();
        
        // Check if player moved
        if (lastCheckedPos != null && lastCheckedPos.equals(currentPos)) {
            return;
        }
        
        lastCheckedPos = currentPos;
        checkPlayerRegion(player);
    }
    
    /**
     * Check which region the player is currently in and build hierarchy chain
     * Uses gameplay hierarchy so parents are discovered correctly.
     */
    private void checkPlayerRegion(class_746 player) {
        double x = player.method_23317();
        int y = player.method_31478();
        double z = player.method_23321();
        String world = player.method_37908().method_27983().method_29177().toString();
        String normalizedWorld = PolygonUtils.normalizeWorldName(world);


        // Regions are looked up by normalized world name, matching how the index was built from
        // each polygon's world.
        List<Region> worldRegions = gameplayRegionsByWorld.getOrDefault(
                normalizedWorld,
                Collections.emptyList()
        );

        // 1. BOUNDS CHECK (Cheap) - Find potential candidates
        List<Region> candidateRegions = new ArrayList<>();
        for (Region region : worldRegions) {
            double[] bounds = gameplayRegionBoundsCache.get(region);
            if (bounds != null && isPointInBounds(x, z, bounds)) {
                candidateRegions.add(region);
            }
        }
        
        // 2. POLYGON CHECK (Expensive) - Filter to actual containing regions
        List<Region> containingRegions = new ArrayList<>();
        for (Region region : candidateRegions) {
            // The containment check receives the raw world id rather than the normalized one,
            // while the candidate list came from the normalized index.
            if (PolygonUtils.isPlayerInRegion(x, y, z, world, region)) {
                containingRegions.add(region);
            }
        }
        
        // Build hierarchy chain from containing regions (e.g., [Beleriand, OrcStronghold])
        List<Region> newChain = PolygonUtils.buildHierarchyChain(containingRegions, gameplayRegions);
        // The last element of the chain is taken as the deepest region; an empty chain means the
        // player is outside every gameplay region.
        Region newDeepest = newChain.isEmpty() ? null : newChain.get(newChain.size() - 1);
        
        // Check if deepest region changed (indicates exit/enter)
        if (hasRegionChanged(newDeepest)) {
            onRegionChanged(newDeepest, newChain);
        }
        
        // The chain and deepest region are updated even when nothing changed, keeping the stored
        // chain in step with the latest lookup.
        currentDeepestRegion = newDeepest;
        currentRegionChain = newChain;
    }
    
    /**
     * Check if point is within bounds
     */
    private boolean isPointInBounds(double x, double z, double[] bounds) {
        if (bounds == null) return false;
        // Bounds are laid out as [minX, maxX, minZ, maxZ] and are inclusive on every edge; Y is
        // ignored at this stage.
        return x >= bounds[0] && x <= bounds[1] && z >= bounds[2] && z <= bounds[3];
    }
    
    /**
     * Check if the deepest region changed
     */
    private boolean hasRegionChanged(Region newDeepest) {
        if (currentDeepestRegion == null && newDeepest == null) return false;
        if (currentDeepestRegion == null || newDeepest == null) return true;
        // Regions are compared by id rather than by identity, because the region objects are
        // replaced on every sync.
        return !currentDeepestRegion.getId().equals(newDeepest.getId());
    }
    
    /**
     * Called when player enters/exits a region boundary (hierarchy-aware)
     * Only shows notification for undiscovered regions that are not marked discoverable=false
     */
    private void onRegionChanged(Region newDeepest, List<Region> newChain) {
        if (newDeepest == null) {
            // Exited all regions - no discovery action needed
            return;
        }

        // Only notify for the deepest undiscovered discoverable region (prevents spamming child + parent)
        Region discoverableRegion = null;
        // Walks from the deepest region outward, so at most one notification fires per change, for
        // the innermost region not yet discovered.
        for (int i = newChain.size() - 1; i >= 0; i--) {
            Region region = newChain.get(i);
            if (!discoveredRegions.contains(region.getId())) {
                Object discoverableObj = region.getMetadata("discoverable");
                // A missing or non-Boolean "discoverable" value counts as discoverable; only an
                // explicit false excludes a region.
                boolean isDiscoverable = discoverableObj instanceof Boolean ? (Boolean) discoverableObj : true;
                
                if (isDiscoverable) {
                    discoverableRegion = region;
                    break;
                }
            }
        }
        
        if (discoverableRegion != null) {
            JsonObject data = new JsonObject();
            data.addProperty("playerWorld", client.field_1724 != null
                    ? client.field_1724.method_37908().method_27983().method_29177().toString()
                    : "");
            data.addProperty("newDeepestRegionId", newDeepest.getId());
            data.addProperty("discoverableRegionId", discoverableRegion.getId());
            data.addProperty("chainSize", newChain.size());
            data.addProperty("gameplayRegionCount", gameplayRegions.size());
            AgentDebugLog.log("initial", "H1", "ClientRegionManager.java:onRegionChanged",
                "client selected discoverable region", data);
            // We have a discoverable region - show notification and trigger discovery
            onRegionDiscovered(discoverableRegion);
        }
    }
    
    /**
     * Called when a region is discovered - Notifies server
     */
    private void onRegionDiscovered(Region region) {
        String description = region.getDescription();
        
        // Show UI notification immediately
        currentNotification = new DiscoveryNotification(region.getId(), region.getName(), description);
        JsonObject data = new JsonObject();
        data.addProperty("regionId", region.getId());
        data.addProperty("regionName", region.getName());
        data.addProperty("regionParentId", region.getParentId() != null ? region.getParentId() : "");
        AgentDebugLog.log("initial", "H1", "ClientRegionManager.java:onRegionDiscovered",
            "client sending discovery notification", data);

        // The region is not added to the local discovered set here, so the same region can be
        // announced again on a later change until the server sends back an updated set.
        ClientNetworkHandler.sendDiscoveryNotification(region.getId(), System.currentTimeMillis());

    }
    
    /**
     * Sync region data from server
     */
    public void syncRegionData(Map<String, Region> regions, Set<String> discoveredRegions,
            String viewDatabaseKey, String viewWorld) {
        // The incoming map and set are copied, so later changes by the caller do not affect the
        // editor data held here.
        this.regions = new HashMap<>(regions);
        this.discoveredRegions = new HashSet<>(discoveredRegions);
        this.editorViewDatabaseKey = viewDatabaseKey != null ? viewDatabaseKey : "";
        this.editorViewWorld = viewWorld != null ? viewWorld : "";

        // Reset editor/map-list cache so the editor map keeps all loaded regions.
        regionBoundsCache.clear();
        regionsByWorld.clear();

        // Precompute editor/map-list bounds and world index for fast map rendering
        // NOTE: regionsByWorld always contains the FULL set of loaded regions - never filtered by client player position
        for (Region region : regions.values()) {
            double[] bounds = PolygonUtils.computeRegionBounds(region);
            // Regions with no computable bounds are still indexed by world but get no bounds
            // entry.
            if (bounds != null) {
                regionBoundsCache.put(region, bounds);
            }

            for (Polygon polygon : region.getPolygons()) {
                String world = PolygonUtils.normalizeWorldName(polygon.getWorld());
                // A region is added once for each polygon, so a region with several polygons in
                // one world appears more than once until the pass below.
                regionsByWorld.computeIfAbsent(world, k -> new ArrayList<>()).add(region);
            }
        }

        // Remove duplicates (regions with several polygons in one world) while keeping order
        for (List<Region> worldRegions : regionsByWorld.values()) {
            // The LinkedHashSet keeps first-seen order while dropping repeats; this relies on
            // Region equality.
            Set<Region> worldRegionsSet = new LinkedHashSet<>(worldRegions);
            worldRegions.clear();
            worldRegions.addAll(worldRegionsSet);
        }

        // Refresh UI on client thread
        client.execute(() -> {
            RegionMapScreen.refreshCurrentScreen();
            RegionMapScreen.onEditorViewOptionsUpdated();
        });
    }
    
    /**
     * Apply gameplay hierarchy (discovery, chain, notifications). Separate from editor/map-list data.
     */
    public void applyGameplayRegions(Map<String, Region> gameplayRegions) {
        this.gameplayRegions = new HashMap<>(gameplayRegions);
        gameplayRegionBoundsCache.clear();
        gameplayRegionsByWorld.clear();

        // Mirrors the editor index build, but uses the gameplay hierarchy, which is what discovery
        // checks read from.
        for (Region region : this.gameplayRegions.values()) {
            double[] bounds = PolygonUtils.computeRegionBounds(region);
            if (bounds != null) {
                gameplayRegionBoundsCache.put(region, bounds);
            }

            for (Polygon polygon : region.getPolygons()) {
                String world = PolygonUtils.normalizeWorldName(polygon.getWorld());
                gameplayRegionsByWorld.computeIfAbsent(world, k -> new ArrayList<>()).add(region);
            }
        }

        for (List<Region> worldRegions : gameplayRegionsByWorld.values()) {
            Set<Region> worldRegionsSet = new LinkedHashSet<>(worldRegions);
            worldRegions.clear();
            worldRegions.addAll(worldRegionsSet);
        }

        // Must run after the gameplay index is replaced, so the next lookup starts fresh against
        // the new data.
        resetDiscoveryGrace();
    }

    /**
     * Update discovered regions list from hierarchy sync
     */
    public void updateDiscoveredRegions(Set<String> discoveredRegions) {
        // A reset is detected only as a transition from a non-empty set to an empty one; an empty
        // set received while already empty changes nothing else here.
        boolean wasReset = this.discoveredRegions.size() > 0 && discoveredRegions.isEmpty();
        this.discoveredRegions = new HashSet<>(discoveredRegions);
        
        if (wasReset) {
            currentRegionChain = new ArrayList<>();
            currentDeepestRegion = null;
            // Seeding the last position with the player's current block means the next check is
            // skipped until the player moves, so clearing discoveries does not instantly
            // re-announce the region they stand in.
            lastCheckedPos = client.field_1724 != null ? client.field_1724.method_24515() : null;
            tickCounter = 0;
        }
    }
    
    /**
     * Get current region chain (hierarchy)
     */
    public List<Region> getCurrentRegionChain() {
        return new ArrayList<>(currentRegionChain);
    }
    
    /**
     * Get current deepest region
     */
    public Region getCurrentDeepestRegion() {
        return currentDeepestRegion;
    }
    
    /**
     * Check if a region is discovered
     */
    public boolean isRegionDiscovered(String regionId) {
        return discoveredRegions.contains(regionId);
    }
    
    /**
     * Get current discovery notification (if any)
     */
    public DiscoveryNotification getCurrentNotification() {
        if (currentNotification != null && currentNotification.isExpired()) {
            currentNotification = null;
        }
        return currentNotification;
    }
    
    /**
     * Clear notification
     */
    public void clearNotification() {
        currentNotification = null;
    }
    
    /**
     * Get all regions from the entire loaded database.
     * Does NOT filter by editor world.
     */
    public Collection<Region> getAllRegions() {
        return regions.values();
    }

    /**
     * Regions to show in the Region Map list: those with a polygon in the editor view world plus their ancestors,
     * or all regions when no editor world is set.
     */
    public Collection<Region> getRegionsForMapList() {
        String target = getNormalizedEditorViewWorld();
        // A blank editor world, or an empty region set, means no filtering and returns a copy of
        // all regions.
        if (target == null || regions.isEmpty()) {
            return new ArrayList<>(regions.values());
        }

        Set<String> hasPolygonInWorld = new HashSet<>();
        for (Region r : regions.values()) {
            for (Polygon p : r.getPolygons()) {
                if (target.equals(PolygonUtils.normalizeWorldName(p.getWorld()))) {
                    hasPolygonInWorld.add(r.getId());
                    break;
                }
            }
        }
        if (hasPolygonInWorld.isEmpty()) {
            return Collections.emptyList();
        }

        Set<String> included = new HashSet<>(hasPolygonInWorld);
        // Iterates over a snapshot while adding ancestors, so every region that has a polygon in
        // the world pulls in its whole parent chain.
        for (String id : new HashSet<>(hasPolygonInWorld)) {
            String pid = regions.get(id) != null ? regions.get(id).getParentId() : null;
            // Stops at a blank parent id or a parent that is not loaded, so a chain that refers to
            // an absent region is cut short there.
            while (pid != null && !pid.isBlank() && regions.containsKey(pid)) {
                // If the parent was already included, its ancestors were already walked, so the
                // loop stops; this also ends any parent cycle.
                if (!included.add(pid)) {
                    break;
                }
                pid = regions.get(pid).getParentId();
            }
        }

        List<Region> out = new ArrayList<>();
        // Output follows the order of the regions map, not the hierarchy.
        for (Region r : regions.values()) {
            if (included.contains(r.getId())) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * Get all regions as a Map (useful for hierarchy operations)
     */
    public Map<String, Region> getRegionsMap() {
        return new HashMap<>(regions);
    }

    public String getEditorViewDatabaseKey() {
        return editorViewDatabaseKey;
    }

    public String getEditorViewWorld() {
        return editorViewWorld;
    }

    /**
     * Normalized world for map-list filtering. Null when the Editor world is blank.
     */
    public String getNormalizedEditorViewWorld() {
        if (editorViewWorld == null || editorViewWorld.isBlank()) {
            return null;
        }
        return PolygonUtils.normalizeWorldName(editorViewWorld);
    }

    /**
     * World to use for new polygons when “All worlds” is selected: client’s current position world.
     */
    public String getDefaultPolygonWorldForNew() {
        // An explicit editor world always wins; otherwise the loaded level's world is used, with
        // the overworld as the last fallback when no level is loaded.
        if (editorViewWorld != null && !editorViewWorld.isBlank()) {
            return editorViewWorld;
        }
        if (client.field_1687 != null) {
            return client.field_1687.method_27983().method_29177().toString();
        }
        return "minecraft:overworld";
    }

    /**
     * Updates the editor top-bar choices.
     */
    public void setEditorViewPickerOptions(List<String> worldIds, List<String> databaseBaseNames) {
        this.editorWorldChoices =
                worldIds == null || worldIds.isEmpty() ? List.of() : List.copyOf(worldIds);
        this.editorDatabaseChoices =
                databaseBaseNames == null || databaseBaseNames.isEmpty()
                        ? List.of()
                        : List.copyOf(databaseBaseNames);
    }

    /**
     * Applies server pick lists and current filter.
     */
    public void applyEditorViewOptionsPayload(EditorViewOptionsPayload payload) {
        setEditorViewPickerOptions(payload.worldIds(), payload.databaseBaseNames());
        this.editorViewWorld = payload.currentWorld() != null ? payload.currentWorld() : "";
        this.editorViewDatabaseKey =
                payload.currentDatabaseKey() != null ? payload.currentDatabaseKey() : "";
    }

    public List<String> getEditorWorldChoices() {
        return editorWorldChoices;
    }

    public List<String> getEditorDatabaseChoices() {
        return editorDatabaseChoices;
    }

    /**
     * Discovery notification data
     */
    public static class DiscoveryNotification {
        public final String regionId;
        public final String regionName;
        public final String description;
        public final long timestamp;
        private static final long DISPLAY_DURATION = 5000; // 5 seconds
        
        public DiscoveryNotification(String regionId, String regionName, String description) {
            this.regionId = regionId;
            this.regionName = regionName;
            this.description = description != null ? description : "";
            this.timestamp = System.currentTimeMillis();
        }
        
        public boolean isExpired() {
            // A notification expires once more than 5000 ms have passed since it was created.
            return System.currentTimeMillis() - timestamp > DISPLAY_DURATION;
        }
        
        public float getAlpha() {
            long elapsed = System.currentTimeMillis() - timestamp;
            // The alpha ramps over the first and last 500 ms. For example, at 250 ms it is 0.5,
            // and at 4750 ms it is (5000 - 4750) / 500 = 0.5. It is clamped at 0 once the
            // notification has expired.
            if (elapsed < 500) {
                // Fade in
                return elapsed / 500.0f;
            } else if (elapsed < DISPLAY_DURATION - 500) {
                // Full opacity
                return 1.0f;
            } else {
                // Fade out
                return Math.max(0.0f, (DISPLAY_DURATION - elapsed) / 500.0f);
            }
        }
    }
}
