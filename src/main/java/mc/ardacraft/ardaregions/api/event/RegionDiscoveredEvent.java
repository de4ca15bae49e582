package mc.ardacraft.ardaregions.api.event;

import java.util.UUID;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * Fired when a player discovers a region.
 * 
 * <h3>Example Usage:</h3>
 * <pre>{@code
 * RegionDiscoveredEvent.EVENT.register((playerUuid, regionId) -> {
 *     System.out.println("Player " + playerUuid + " discovered " + regionId);
 *     
 *     // Your custom logic here
 *     // e.g., grant discovery rewards, update quest progress
 * });
 * }</pre>
 */
public interface RegionDiscoveredEvent {
    
    /**
     * Region discovered event.
     */
    Event<RegionDiscoveredCallback> EVENT = EventFactory.createArrayBacked(
        RegionDiscoveredCallback.class,
        callbacks -> (playerId, regionId) -> {
            // One call is made for each player and region pair, in the order the callbacks were
            // registered; a throwing callback stops the rest.
            for (RegionDiscoveredCallback callback : callbacks) {
                callback.onRegionDiscovered(playerId, regionId);
            }
        }
    );
    
    /**
     * Callback interface for region discovery events.
     */
    @FunctionalInterface
    interface RegionDiscoveredCallback {
        /**
         * Called when a player discovers a region.
         * 
         * @param playerId UUID of the player who discovered the region
         * @param regionId ID of the discovered region
         */
        void onRegionDiscovered(UUID playerId, String regionId);
    }
}
