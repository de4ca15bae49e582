/*
 * Exposes the server's region and discovery data to other mods as read-only API objects. One
 * instance, created by initialize and returned by getInstance, builds three nested implementations
 * once and hands them out through the getters. Each nested implementation looks up
 * ServerRegionManager on every call instead of storing it, and turns internal Region and Polygon
 * objects into ApiRegion and ApiPolygon through the static converters before returning them. Null
 * arguments are answered with empty results, zero or false rather than exceptions, and collection
 * results are wrapped so callers cannot modify them.
 */
package mc.ardacraft.ardaregions.api;

import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import mc.ardacraft.ardaregions.api.data.ApiPoint2D;
import mc.ardacraft.ardaregions.api.data.ApiPolygon;
import mc.ardacraft.ardaregions.api.data.ApiRegion;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.math.PolygonUtils;
import mc.ardacraft.ardaregions.server.ServerRegionManager;
import mc.ardacraft.ardaregions.util.AgentDebugLog;

/**
 * Internal implementation of the ArdaRegions API.
 * This class delegates to internal managers and converts internal models to API models.
 */
public class ArdaRegionsAPIImpl implements ArdaRegionsAPI {
    
    /**
     * Stays null until initialize runs, which is why ArdaRegionsAPI.getInstance throws when it is
     * read too early.
     */
    private static ArdaRegionsAPIImpl instance;
    
    private final IRegionAPI regionAPI;
    private final IPlayerExplorationAPI explorationAPI;
    private final IMapEditorContextAPI mapEditorContextAPI;
    
    /**
     * Private so instances only come from initialize; the three sub-APIs are built here once and
     * the same objects are returned for the life of the singleton.
     */
    private ArdaRegionsAPIImpl() {
        this.regionAPI = new RegionAPIImpl();
        this.explorationAPI = new PlayerExplorationAPIImpl();
        this.mapEditorContextAPI = new MapEditorContextAPIImpl();
    }
    
    /**
     * Gets the singleton instance of the API implementation.
     * 
     * @return The API implementation instance, or null if not initialized
     */
    public static ArdaRegionsAPIImpl getInstance() {
        // Returns null rather than throwing before initialize; the throwing check is done by
        // ArdaRegionsAPI.getInstance.
        return instance;
    }
    
    /**
     * Initializes the API singleton.
     * This should be called during mod initialization.
     */
    public static void initialize() {
        // A second call keeps the first instance, so callers that already hold the sub-APIs keep
        // using the same objects.
        if (instance == null) {
            instance = new ArdaRegionsAPIImpl();
        }
    }
    
    @Override
    public IRegionAPI getRegionAPI() {
        return regionAPI;
    }
    
    @Override
    public IPlayerExplorationAPI getExplorationAPI() {
        return explorationAPI;
    }

    @Override
    public IMapEditorContextAPI getMapEditorContextAPI() {
        return mapEditorContextAPI;
    }

    /**
     * Both getters forward straight to the manager, so they report the editor view the manager
     * holds at the moment of the call, not at construction.
     */
    private static final class MapEditorContextAPIImpl implements IMapEditorContextAPI {
        @Override
        public String getViewDatabaseKey() {
            return ServerRegionManager.getInstance().getEditorViewDatabaseKey();
        }

        @Override
        public String getViewWorld() {
            return ServerRegionManager.getInstance().getEditorViewWorld();
        }
    }
    
    // ========== Converter Methods ==========
    
    /**
     * Converts an internal Region to an API ApiRegion.
     * 
     * @param region The internal region model
     * @return The API region representation, or null if the region is null
     */
    public static ApiRegion toApiRegion(Region region) {
        // Null in gives null out; toUnmodifiableList rejects null elements, so the list results
        // built below depend on the manager supplying non-null regions.
        if (region == null) {
            return null;
        }
        
        // Each polygon is converted in order, so the API list keeps the region's polygon count and
        // order.
        List<ApiPolygon> apiPolygons = region.getPolygons().stream()
            .map(ArdaRegionsAPIImpl::toApiPolygon)
            .collect(Collectors.toList());
        
        return new ApiRegion(
            region.getId(),
            region.getName(),
            apiPolygons,
            region.getParentId(),
            region.getChildrenIds(),
            region.getMetadata()
        );
    }
    
    /**
     * Converts an internal Polygon to an API ApiPolygon.
     * 
     * @param polygon The internal polygon model
     * @return The API polygon representation, or null if the polygon is null
     */
    private static ApiPolygon toApiPolygon(Polygon polygon) {
        if (polygon == null) {
            return null;
        }
        
        // Only x and z of each vertex are kept: the polygon is a footprint on the horizontal
        // plane, with height carried separately as the minY to maxY band.
        List<ApiPoint2D> apiVertices = polygon.getVertices().stream()
            .map(p -> new ApiPoint2D(p.x, p.z))
            .collect(Collectors.toList());
        
        return new ApiPolygon(
            apiVertices,
            polygon.getMinY(),
            polygon.getMaxY(),
            polygon.getWorld()
        );
    }
    
    // ========== Region API Implementation ==========
    
    private static class RegionAPIImpl implements IRegionAPI {
        
        /**
         * Looked up on every call rather than cached, so these methods always read whatever
         * instance the manager currently returns.
         */
        private ServerRegionManager getManager() {
            return ServerRegionManager.getInstance();
        }
        
        @Override
        public Optional<ApiRegion> getRegion(String regionId) {
            // A null id is logged with an empty id and a result marker, then answered with an
            // empty Optional.
            if (regionId == null) {
                // #region agent log
                JsonObject data = new JsonObject();
                data.addProperty("regionId", "");
                data.addProperty("result", "empty_null_input");
                AgentDebugLog.log("initial", "H4", "ArdaRegionsAPIImpl.java:getRegion", "api route hit", data);
                // #endregion
                return Optional.empty();
            }
            // The log after this lookup records the found flag, the parent id (empty string when
            // there is none) and the total region count, which costs one getAllRegions call per
            // lookup.
            Region region = getManager().getRegion(regionId);
            // #region agent log
            JsonObject data = new JsonObject();
            data.addProperty("regionId", regionId);
            data.addProperty("found", region != null);
            data.addProperty("parentId", region != null && region.getParentId() != null ? region.getParentId() : "");
            data.addProperty("regionCount", getManager().getAllRegions().size());
            AgentDebugLog.log("initial", "H4", "ArdaRegionsAPIImpl.java:getRegion", "api route hit", data);
            // #endregion
            return region != null ? Optional.of(toApiRegion(region)) : Optional.empty();
        }
        
        @Override
        public Collection<ApiRegion> getAllRegions() {
            // The list is built fresh on each call from the regions loaded at that moment; later
            // changes in the manager do not show up in it.
            Map<String, Region> regions = getManager().getAllRegions();
            return regions.values().stream()
                .map(ArdaRegionsAPIImpl::toApiRegion)
                .collect(Collectors.toUnmodifiableList());
        }
        
        @Override
        public Collection<ApiRegion> getRegionsByWorld(String worldId) {
            if (worldId == null) {
                return Collections.emptyList();
            }
            
            // The argument and each polygon's world pass through the same normalization, so two
            // spellings that normalize alike match. A region is included if any one of its
            // polygons lies in the world, so a region spanning two worlds appears in both queries
            // and a region with no polygons never appears.
            String normalizedWorld = PolygonUtils.normalizeWorldName(worldId);
            Map<String, Region> regions = getManager().getAllRegions();
            
            return regions.values().stream()
                .filter(region -> region.getPolygons().stream()
                    .anyMatch(polygon -> {
                        String polygonWorld = PolygonUtils.normalizeWorldName(polygon.getWorld());
                        return polygonWorld.equals(normalizedWorld);
                    }))
                .map(ArdaRegionsAPIImpl::toApiRegion)
                .collect(Collectors.toUnmodifiableList());
        }
        
        @Override
        public Collection<ApiRegion> getChildRegions(String parentId) {
            if (parentId == null) {
                return Collections.emptyList();
            }
            
            // An unknown parent gives the same empty collection as a parent with no children.
            Region parent = getManager().getRegion(parentId);
            if (parent == null) {
                return Collections.emptyList();
            }
            
            Map<String, Region> allRegions = getManager().getAllRegions();
            // Children follow the order of the parent's id list; ids with no loaded region are
            // dropped, so children ["a", "b"] with only "a" loaded give one region.
            return parent.getChildrenIds().stream()
                .map(allRegions::get)
                .filter(Objects::nonNull)
                .map(ArdaRegionsAPIImpl::toApiRegion)
                .collect(Collectors.toUnmodifiableList());
        }
        
        @Override
        public Optional<ApiRegion> getParentRegion(String regionId) {
            if (regionId == null) {
                // #region agent log
                JsonObject data = new JsonObject();
                data.addProperty("regionId", "");
                data.addProperty("result", "empty_null_input");
                AgentDebugLog.log("initial", "H5", "ArdaRegionsAPIImpl.java:getParentRegion", "api route hit", data);
                // #endregion
                return Optional.empty();
            }
            Region region = getManager().getRegion(regionId);
            // Covers both an unknown region and a root region; both are logged, then answered with
            // empty.
            if (region == null || region.getParentId() == null) {
                // #region agent log
                JsonObject data = new JsonObject();
                data.addProperty("regionId", regionId);
                data.addProperty("regionFound", region != null);
                data.addProperty("parentId", region != null && region.getParentId() != null ? region.getParentId() : "");
                data.addProperty("result", "empty_no_parent_or_region");
                AgentDebugLog.log("initial", "H5", "ArdaRegionsAPIImpl.java:getParentRegion", "api route hit", data);
                // #endregion
                return Optional.empty();
            }
            // A parent id that names no loaded region also yields empty, so callers cannot tell a
            // dangling parent link from a root region.
            Region parent = getManager().getRegion(region.getParentId());
            // #region agent log
            JsonObject data = new JsonObject();
            data.addProperty("regionId", regionId);
            data.addProperty("childParentId", region.getParentId());
            data.addProperty("parentFound", parent != null);
            data.addProperty("parentParentId", parent != null && parent.getParentId() != null ? parent.getParentId() : "");
            AgentDebugLog.log("initial", "H5", "ArdaRegionsAPIImpl.java:getParentRegion", "api route hit", data);
            // #endregion
            return parent != null ? Optional.of(toApiRegion(parent)) : Optional.empty();
        }
        
        @Override
        public boolean regionExists(String regionId) {
            if (regionId == null) {
                return false;
            }
            // Only checks presence, so no conversion work is done.
            return getManager().getRegion(regionId) != null;
        }
        
        @Override
        public boolean isPointInRegion(String regionId, double x, double z, int y, String world) {
            // A null world returns false before any region lookup.
            if (regionId == null || world == null) {
                return false;
            }
            
            Region region = getManager().getRegion(regionId);
            if (region == null) {
                return false;
            }
            
            // Arguments are reordered here: the API takes x, z, y while PolygonUtils takes x, y,
            // z, world; whether the point counts as inside is decided entirely by PolygonUtils.
            return PolygonUtils.isPlayerInRegion(x, y, z, world, region);
        }
    }
    
    // ========== Player Exploration API Implementation ==========
    
    private static class PlayerExplorationAPIImpl implements IPlayerExplorationAPI {
        
        private ServerRegionManager getManager() {
            return ServerRegionManager.getInstance();
        }
        
        @Override
        public Set<String> getDiscoveredRegions(UUID playerId) {
            if (playerId == null) {
                return Collections.emptySet();
            }
            // Copied into a new HashSet before wrapping, so the caller gets a set that later
            // discoveries do not change and cannot alter the manager's set through it.
            Set<String> discoveries = getManager().getDiscoveredRegions(playerId);
            return Collections.unmodifiableSet(new HashSet<>(discoveries));
        }
        
        @Override
        public boolean hasDiscovered(UUID playerId, String regionId) {
            if (playerId == null || regionId == null) {
                return false;
            }
            return getManager().hasDiscovered(playerId, regionId);
        }
        
        @Override
        public int getDiscoveryCount(UUID playerId) {
            if (playerId == null) {
                return 0;
            }
            // Reads the size of the manager's set directly, without the copy that
            // getDiscoveredRegions makes.
            return getManager().getDiscoveredRegions(playerId).size();
        }
        
        @Override
        public Collection<ApiRegion> getDiscoveredRegionsAsObjects(UUID playerId) {
            if (playerId == null) {
                return Collections.emptyList();
            }
            
            // Ids with no loaded region are skipped, so this can return fewer items than
            // getDiscoveryCount reports: three discovered ids, one of which names no loaded
            // region, give two objects while the count stays three.
            Set<String> discoveredIds = getManager().getDiscoveredRegions(playerId);
            Map<String, Region> allRegions = getManager().getAllRegions();
            
            return discoveredIds.stream()
                .map(allRegions::get)
                .filter(Objects::nonNull)
                .map(ArdaRegionsAPIImpl::toApiRegion)
                .collect(Collectors.toUnmodifiableList());
        }
    }
}
