package mc.ardacraft.ardaregions.api;

import mc.ardacraft.ardaregions.api.event.ClientDiscoveryPopupEvent;
import mc.ardacraft.ardaregions.api.event.RegionCreatedEvent;
import mc.ardacraft.ardaregions.api.event.RegionDeletedEvent;
import mc.ardacraft.ardaregions.api.event.RegionDiscoveredEvent;
import mc.ardacraft.ardaregions.api.event.RegionUpdatedEvent;

import net.fabricmc.fabric.api.event.Event;

/**
 * Main public API entrypoint for ArdaRegions mod.
 * 
 * This interface provides access to region data, player discoveries, and region events.
 * 
 * <p>To use this API in your mod:</p>
 * <ol>
 *   <li>Add ArdaRegions as a dependency in your {@code fabric.mod.json}</li>
 *   <li>Get the API instance: {@code ArdaRegionsAPI api = ArdaRegionsAPI.getInstance();}</li>
 *   <li>Register event listeners for region events</li>
 *   <li>Query region and discovery data as needed</li>
 * </ol>
 * 
 * @see IRegionAPI
 * @see IPlayerExplorationAPI
 */
public interface ArdaRegionsAPI {
    
    // ========== Static Access ==========
    
    /**
     * Gets the singleton instance of the ArdaRegions API.
     * This should be called in your mod's {@code onInitialize()} or later.
     * 
     * @return The ArdaRegions API instance
     * @throws IllegalStateException if the API has not been initialized yet
     */
    static ArdaRegionsAPI getInstance() {
        // The implementation returns null before initialize(); this wrapper turns that into an
        // exception so API callers never get null.
        ArdaRegionsAPIImpl instance = ArdaRegionsAPIImpl.getInstance();
        if (instance == null) {
            // Thrown when a consumer calls before this mod's onInitialize has run, for example
            // from its own initializer if it loads first.
            throw new IllegalStateException(
                "ArdaRegions API has not been initialized. Ensure the mod is loaded."
            );
        }
        return instance;
    }
    
    // ========== Data Access ==========
    
    /**
     * Gets the region data API for querying regions.
     * 
     * @return The region API
     */
    IRegionAPI getRegionAPI();
    
    /**
     * Gets the player exploration API for querying player discoveries.
     * 
     * @return The player exploration API
     */
    IPlayerExplorationAPI getExplorationAPI();
    
    /**
     * Gets the map editor context API.
     * 
     * @return The map editor context API
     */
    IMapEditorContextAPI getMapEditorContextAPI();
    
    // ========== Event Registration ==========
    
    /**
     * Gets the event that is fired when a player discovers a region.
     * 
     * <p>Example usage:</p>
     * <pre>
     * ArdaRegionsAPI api = ArdaRegionsAPI.getInstance();
     * api.getRegionDiscoveredEvent().register((player, regionId, firstDiscovery) -> {
     *     if (firstDiscovery) {
     *         player.sendMessage(Text.literal("You discovered " + regionId + "!"));
     *     }
     * });
     * </pre>
     * 
     * @return The region discovered event
     */
    default Event<RegionDiscoveredEvent.RegionDiscoveredCallback> getRegionDiscoveredEvent() {
        // The default methods hand out static event holders, so listeners registered through any
        // API instance share one list and outlive it.
        return RegionDiscoveredEvent.EVENT;
    }
    
    /**
     * Gets the event that is fired when a region is created.
     * 
     * <p>Example usage:</p>
     * <pre>
     * api.getRegionCreatedEvent().register(region -> {
     *     LOGGER.info("Region created: {}", region.getId());
     * });
     * </pre>
     * 
     * @return The region created event
     */
    default Event<RegionCreatedEvent.RegionCreatedCallback> getRegionCreatedEvent() {
        return RegionCreatedEvent.EVENT;
    }
    
    /**
     * Gets the event that is fired when a region is updated.
     * 
     * <p>Example usage:</p>
     * <pre>
     * api.getRegionUpdatedEvent().register(region -> {
     *     LOGGER.info("Region updated: {}", region.getId());
     * });
     * </pre>
     * 
     * @return The region updated event
     */
    default Event<RegionUpdatedEvent.RegionUpdatedCallback> getRegionUpdatedEvent() {
        return RegionUpdatedEvent.EVENT;
    }
    
    /**
     * Gets the event that is fired when a region is deleted.
     * 
     * <p>Example usage:</p>
     * <pre>
     * api.getRegionDeletedEvent().register(regionId -> {
     *     LOGGER.info("Region deleted: {}", regionId);
     * });
     * </pre>
     * 
     * @return The region deleted event
     */
    default Event<RegionDeletedEvent.RegionDeletedCallback> getRegionDeletedEvent() {
        return RegionDeletedEvent.EVENT;
    }

    /**
     * Gets the event that requests the client discovery-popup UI.
     */
    default Event<ClientDiscoveryPopupEvent.ClientDiscoveryPopupCallback> getClientDiscoveryPopupEvent() {
        // Same shared static holder as the other events; registering here works on either side as
        // long as the event class is loaded.
        return ClientDiscoveryPopupEvent.EVENT;
    }
}
