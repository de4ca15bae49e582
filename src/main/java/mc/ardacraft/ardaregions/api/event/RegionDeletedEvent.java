package mc.ardacraft.ardaregions.api.event;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * Fired when a region is deleted.
 * 
 * <h3>Example Usage:</h3>
 * <pre>{@code
 * RegionDeletedEvent.EVENT.register(regionId -> {
 *     System.out.println("Region deleted: " + regionId);
 *     
 *     // Your custom logic here
 *     // e.g., revoke permissions, clean up region-specific data
 * });
 * }</pre>
 */
public interface RegionDeletedEvent {
    
    /**
     * Region deleted event.
     */
    Event<RegionDeletedCallback> EVENT = EventFactory.createArrayBacked(
        RegionDeletedCallback.class,
        listeners -> regionId -> {
            // Only the ID is passed, so listeners cannot read the deleted region's data and must
            // keep any state they need themselves.
            for (RegionDeletedCallback listener : listeners) {
                listener.onRegionDeleted(regionId);
            }
        }
    );
    
    /**
     * Callback interface for region deletion events.
     */
    @FunctionalInterface
    interface RegionDeletedCallback {
        /**
         * Called when a region is deleted.
         * 
         * @param regionId ID of the deleted region
         */
        void onRegionDeleted(String regionId);
    }
}
