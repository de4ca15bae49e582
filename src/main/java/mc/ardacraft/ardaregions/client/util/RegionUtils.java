package mc.ardacraft.ardaregions.client.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mc.ardacraft.ardaregions.data.Region;

/**
 * Utility class for region-related operations
 */
public class RegionUtils {
    
    /**
     * Checks if moving a region to a new parent would create a cycle (make a region a child of itself or its descendant)
     * 
     * @param regionId The ID of the region being moved
     * @param newParentId The ID of the new parent (can be null)
     * @param allRegions Map of all available regions
     * @return true if this would create a cycle, false otherwise
     */
    public static boolean wouldCreateCycle(String regionId, String newParentId, Map<String, Region> allRegions) {
        // An empty string is treated the same as null, so clearing the parent can never be
        // rejected as a cycle.
        if (newParentId == null || newParentId.isEmpty()) {
            return false; // No parent means no cycle
        }
        
        // Check if newParentId is the same as regionId (direct cycle)
        if (regionId.equals(newParentId)) {
            return true;
        }
        
        // Check if newParentId is a descendant of regionId
        Set<String> visited = new HashSet<>();
        String currentParentId = newParentId;
        
        // Walks upward from the proposed parent; if regionId appears among its ancestors, the move
        // would close a loop.
        while (currentParentId != null) {
            if (currentParentId.equals(regionId)) {
                return true; // Found regionId as an ancestor of newParentId, would create a cycle
            }
            
            // A repeat in the chain means the existing data already loops, so it reports a cycle
            // rather than walking forever.
            if (visited.contains(currentParentId)) {
                return true; // Found a cycle in the parent chain (existing cycle)
            }
            
            visited.add(currentParentId);
            // An ID missing from the map ends the walk as if it were a root, so dangling parent
            // IDs never count as cycles.
            Region parent = allRegions.get(currentParentId);
            currentParentId = (parent != null) ? parent.getParentId() : null;
        }
        
        return false;
    }
    
    /**
     * Gets all descendant region IDs of a given region (children, grandchildren, etc.)
     * 
     * @param regionId The parent region ID
     * @param allRegions Map of all available regions
     * @return Set of all descendant region IDs
     */
    public static Set<String> getDescendantIds(String regionId, Map<String, Region> allRegions) {
        Set<String> descendants = new HashSet<>();
        getDescendantIdsRecursive(regionId, allRegions, descendants, new HashSet<>());
        return descendants;
    }
    
    /**
     * Recursive helper method for getDescendantIds (with cycle protection)
     */
    private static void getDescendantIdsRecursive(String regionId, Map<String, Region> allRegions, 
                                                  Set<String> descendants, Set<String> visited) {
        // Check for cycle
        if (visited.contains(regionId)) {
            return; // Already on the current path, avoid infinite recursion
        }
        // Visited tracks only the current recursion path, not every region seen, so a region
        // reachable by two branches is still explored twice.
        visited.add(regionId);
        
        Region region = allRegions.get(regionId);
        if (region == null) {
            return;
        }
        
        for (String childId : region.getChildrenIds()) {
            // Children are added before recursing, so a region on a looping path may end up in its
            // own descendant set.
            descendants.add(childId);
            getDescendantIdsRecursive(childId, allRegions, descendants, visited);
        }
        
        // Remove from visited set after processing to allow same region as child in different branches
        visited.remove(regionId);
    }
    
    /**
     * Checks if a region is a descendant of another region
     * 
     * @param ancestorId The potential ancestor region ID
     * @param descendantId The potential descendant region ID
     * @param allRegions Map of all available regions
     * @return true if descendantId is a descendant of ancestorId, false otherwise
     */
    public static boolean isDescendant(String ancestorId, String descendantId, Map<String, Region> allRegions) {
        // Builds the full descendant set on every call; the cost grows with the size of the
        // subtree.
        Set<String> descendants = getDescendantIds(ancestorId, allRegions);
        return descendants.contains(descendantId);
    }
}
