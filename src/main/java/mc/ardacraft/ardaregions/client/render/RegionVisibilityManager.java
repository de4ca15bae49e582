package mc.ardacraft.ardaregions.client.render;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.ClientRegionManager;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.math.PolygonUtils;

import net.minecraft.class_310;

/**
 * Manages which regions are currently visible in the 3D world view.
 */
public class RegionVisibilityManager {

    public enum ViewMode {
        OFF,        // Nothing visible (default)
        ALL,        // All regions in the current world
        SPECIFIC,   // Specific region(s) in the current world
        /**
         * CURRENT is the only mode that follows the player; the other modes keep a fixed
         * selection.
         */
        CURRENT     // Only the deepest (current) region
    }

    private ViewMode viewMode = ViewMode.OFF;
    private final Set<String> visibleRegionIds = new HashSet<>();
    private final class_310 client;

    /**
     * Creates a new RegionVisibilityManager.
     *
     * @param client The Minecraft client instance
     */
    public RegionVisibilityManager(class_310 client) {
        this.client = client;
    }

    public void viewAll() {
        viewMode = ViewMode.ALL;
        // Every mode switch clears the ID set, so IDs from an earlier SPECIFIC selection never
        // carry over.
        visibleRegionIds.clear(); // Clear specific IDs when switching to ALL mode
    }

    public void viewRegion(String regionId) {
        viewMode = ViewMode.SPECIFIC;
        visibleRegionIds.clear();
        visibleRegionIds.add(regionId);
    }

    public void addVisibleRegion(String regionId) {
        // Ignored outside SPECIFIC mode; call viewRegion first to start a selection.
        if(viewMode == ViewMode.SPECIFIC) {
            visibleRegionIds.add(regionId);
        }
    }

    public void removeVisibleRegion(String regionId) {
        // Removing the last ID leaves the mode as SPECIFIC with nothing shown. It does not switch
        // to OFF.
        visibleRegionIds.remove(regionId);
    }

    public void viewCurrent() {
        viewMode = ViewMode.CURRENT;
        visibleRegionIds.clear(); // Clear specific IDs
    }
    
    /**
     * Sets the view mode to OFF, clearing any visible regions.
     */
    public void viewOff() {
        viewMode = ViewMode.OFF;
        visibleRegionIds.clear(); // Clear specific IDs
    }


    public List<Region> getVisibleRegions() {
        if (viewMode == ViewMode.OFF) {
            return Collections.emptyList();
        }

        // Fetched each call instead of stored, so this returns an empty list until the client
        // manager exists.
        ClientRegionManager regionManager = ArdaRegionsClient.getRegionManager();
        if (regionManager == null) {
            return Collections.emptyList();
        }

        Collection<Region> allRegions = regionManager.getAllRegions();
        String currentWorld = null;
        if (client.field_1724 != null && client.field_1687 != null) {
            currentWorld = client.field_1687.method_27983().method_29177().toString();
            currentWorld = PolygonUtils.normalizeWorldName(currentWorld);
        } else {
            // With no player or world, every mode returns an empty list. That makes the null-world
            // case in isRegionInWorld unreachable from here.
            return Collections.emptyList(); // Cannot filter by world if player/world is null
        }

        List<Region> visible = new ArrayList<>();

        if (viewMode == ViewMode.ALL) {
            for (Region region : allRegions) {
                if (isRegionInWorld(region, currentWorld)) {
                    visible.add(region);
                }
            }
        } else if (viewMode == ViewMode.SPECIFIC) {
            // Get regions from the map using the IDs stored in visibleRegionIds
             Map<String, Region> regionsMap = regionManager.getRegionsMap();
            // A stale ID whose region is gone from the map is skipped without error.
            for (String regionId : visibleRegionIds) {
                Region region = regionsMap.get(regionId);
                if (region != null && isRegionInWorld(region, currentWorld)) {
                    visible.add(region);
                }
            }
        } else if (viewMode == ViewMode.CURRENT) {
            Region currentRegion = regionManager.getCurrentDeepestRegion();
            if (currentRegion != null && isRegionInWorld(currentRegion, currentWorld)) {
                visible.add(currentRegion);
            }
        }
        return visible;
    }
    
    /**
     * Checks if a region belongs to the specified world.
     *
     * @param region The region to check
     * @param world The world name to check against
     * @return true if the region belongs to the specified world, false otherwise
     */
    private boolean isRegionInWorld(Region region, String world) {
        // A region with no polygons passes every world check, so ALL mode shows it in every world.
        if (world == null || region.getPolygons().isEmpty()) {
            // A missing world or a region without polygons counts as visible
            return true;
        }
        
        // Normalize the world name for consistent comparison
        world = PolygonUtils.normalizeWorldName(world);
        
        // Check if any polygon belongs to the specified world
        for (Polygon polygon : region.getPolygons()) {
            // The world argument has already been normalized, so normalizing it again gives the
            // same string as long as the normalization is idempotent.
            String polygonWorld = PolygonUtils.normalizeWorldName(polygon.getWorld());
            if (world.equals(polygonWorld)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Gets the current view mode.
     *
     * @return The current view mode
     */
    public ViewMode getViewMode() {
        return viewMode;
    }

    // Returns true when rendering should occur at all
    public boolean isVisible() {
        return viewMode != ViewMode.OFF;
    }
}
