package mc.ardacraft.ardaregions.api;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import mc.ardacraft.ardaregions.api.data.ApiRegion;

/**
 * API for querying player exploration/discovery data in the ArdaRegions mod.
 * 
 * This interface provides methods to query which regions players have discovered,
 * useful for tracking exploration progress or creating discovery-based features.
 * 
 * <p>Obtain an instance via {@link ArdaRegionsAPI#getExplorationAPI()}.</p>
 * 
 * @see ArdaRegionsAPI
 */
public interface IPlayerExplorationAPI {
    
    /**
     * Gets all regions discovered by a player.
     * 
     * <p>This method returns an unmodifiable set of region IDs that the player
     * has discovered. If the player has discovered no regions, an empty set is returned.</p>
     * 
     * <p>Example usage:</p>
     * <pre>
     * Set&lt;String&gt; discoveries = api.getDiscoveredRegions(playerUUID);
     * int count = discoveries.size();
     * boolean foundShire = discoveries.contains("the_shire");
     * </pre>
     * 
     * @param playerId The UUID of the player
     * @return An unmodifiable set of discovered region IDs, or an empty set if none discovered
     */
    Set<String> getDiscoveredRegions(UUID playerId);
    
    /**
     * Checks if a player has discovered a specific region.
     * 
     * <p>Example usage:</p>
     * <pre>
     * if (api.hasDiscovered(playerUUID, "rivendell")) {
     *     player.sendMessage(Text.literal("You have discovered Rivendell!"));
     * }
     * </pre>
     * 
     * @param playerId The UUID of the player
     * @param regionId The ID of the region to check
     * @return true if the player has discovered the region, false otherwise
     */
    boolean hasDiscovered(UUID playerId, String regionId);
    
    /**
     * Gets the total number of regions a player has discovered.
     * 
     * <p>This is equivalent to {@code getDiscoveredRegions(playerId).size()}.</p>
     * 
     * <p>Example usage:</p>
     * <pre>
     * int discoveryCount = api.getDiscoveryCount(playerUUID);
     * player.sendMessage(Text.literal("You have discovered " + discoveryCount + " regions!"));
     * </pre>
     * 
     * @param playerId The UUID of the player
     * @return The number of regions discovered, or 0 if none discovered
     */
    int getDiscoveryCount(UUID playerId);
    
    /**
     * Gets the discovered regions as API region objects.
     * 
     * <p>This is a convenience method that returns full region objects instead
     * of just IDs.</p>
     * 
     * <p>Example usage:</p>
     * <pre>
     * Collection&lt;ApiRegion&gt; discoveredRegions = api.getDiscoveredRegionsAsObjects(playerUUID);
     * for (ApiRegion region : discoveredRegions) {
     *     player.sendMessage(Text.literal("Discovered: " + region.getName()));
     * }
     * </pre>
     * 
     * @param playerId The UUID of the player
     * @return An unmodifiable collection of discovered regions, or an empty collection if none discovered
     */
    Collection<ApiRegion> getDiscoveredRegionsAsObjects(UUID playerId);
}
