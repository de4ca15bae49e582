package mc.ardacraft.ardaregions.api;

import java.util.Collection;
import java.util.Optional;

import mc.ardacraft.ardaregions.api.data.ApiRegion;

/**
 * API for querying region data in the ArdaRegions mod.
 * 
 * This interface provides read-only access to region information.
 * 
 * <p>Obtain an instance via {@link ArdaRegionsAPI#getRegionAPI()}.</p>
 * 
 * @see ArdaRegionsAPI
 * @see ApiRegion
 */
public interface IRegionAPI {
    
    /**
     * Gets a region by its ID.
     * 
     * <p>Example usage:</p>
     * <pre>
     * Optional&lt;ApiRegion&gt; region = api.getRegionAPI().getRegion("rivendell");
     * if (region.isPresent()) {
     *     // Use region data
     * }
     * </pre>
     * 
     * @param regionId The region ID (e.g., "rivendell")
     * @return An Optional containing the region if found, empty otherwise
     */
    Optional<ApiRegion> getRegion(String regionId);
    
    /**
     * Gets all regions currently loaded in the system.
     * 
     * <p>The returned collection is unmodifiable. Regions are returned in no particular order.
     * If no regions are loaded, an empty collection is returned.</p>
     * 
     * <p>Example usage:</p>
     * <pre>
     * Collection&lt;ApiRegion&gt; allRegions = api.getRegionAPI().getAllRegions();
     * for (ApiRegion region : allRegions) {
     *     // Process each region
     * }
     * </pre>
     * 
     * @return An unmodifiable collection of all regions, or an empty collection if none exist
     */
    Collection<ApiRegion> getAllRegions();
    
    /**
     * Gets all regions in a specific world/dimension.
     * 
     * <p>The method will normalize the world name before querying.</p>
     * 
     * <p>Example usage:</p>
     * <pre>
     * Collection&lt;ApiRegion&gt; overworldRegions = api.getRegionAPI().getRegionsByWorld("world");
     * Collection&lt;ApiRegion&gt; netherRegions = api.getRegionAPI().getRegionsByWorld("minecraft:the_nether");
     * </pre>
     * 
     * @param worldId The world name (e.g., "world", "minecraft:overworld")
     * @return An unmodifiable collection of regions in the specified world, or an empty collection
     */
    Collection<ApiRegion> getRegionsByWorld(String worldId);
    
    /**
     * Gets all child regions of a parent region.
     * 
     * <p>If the parent region has no children, or the parent doesn't exist, an empty
     * collection is returned. The returned collection is unmodifiable.</p>
     * 
     * <p>Example usage:</p>
     * <pre>
     * Collection&lt;ApiRegion&gt; children = api.getRegionAPI().getChildRegions("arda");
     * for (ApiRegion child : children) {
     *     // Process child region
     * }
     * </pre>
     * 
     * @param parentId The parent region ID
     * @return An unmodifiable collection of child regions, or an empty collection
     */
    Collection<ApiRegion> getChildRegions(String parentId);
    
    /**
     * Gets the parent region of a region.
     * 
     * <p>If the region has no parent (it's a root region) or the region doesn't exist,
     * an empty Optional is returned.</p>
     * 
     * <p>Example usage:</p>
     * <pre>
     * Optional&lt;ApiRegion&gt; parent = api.getRegionAPI().getParentRegion("the_shire");
     * if (parent.isPresent()) {
     *     String parentName = parent.get().getName();
     * }
     * </pre>
     * 
     * @param regionId The region ID
     * @return An Optional containing the parent region, or empty if no parent or region doesn't exist
     */
    Optional<ApiRegion> getParentRegion(String regionId);
    
    /**
     * Checks if a region exists in the system.
     * 
     * <p>Example usage:</p>
     * <pre>
     * if (api.getRegionAPI().regionExists("rivendell")) {
     *     // Region exists
     * }
     * </pre>
     * 
     * @param regionId The region ID to check
     * @return true if the region exists, false otherwise
     */
    boolean regionExists(String regionId);
    
    /**
     * Checks if a point is within a specific region.
     * 
     * <p>Example usage:</p>
     * <pre>
     * boolean inside = api.getRegionAPI().isPointInRegion(
     *     "rivendell",  // regionId
     *     100.0,        // x coordinate
     *     200.0,        // z coordinate
     *     104,          // y level
     *     "world"       // world name
     * );
     * </pre>
     * 
     * @param regionId The region ID
     * @param x The x coordinate
     * @param z The z coordinate
     * @param y The y level
     * @param worldId The world name
     * @return true if the point is within the region, false otherwise
     */
    boolean isPointInRegion(
        String regionId,
        double x, double z, int y, String worldId
    );
}
