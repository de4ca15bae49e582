package mc.ardacraft.ardaregions.api.event;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * Client event fired while a discovery popup is visible for a region.
 * 
 * <h3>Example Usage:</h3>
 * <pre>{@code
 * ClientDiscoveryPopupEvent.EVENT.register((regionId, regionName, description, alpha) -> {
 *     // regionId: ID of the discovered region
 *     // regionName: Display name of the region
 *     // description: Region description
 *     // alpha: Current opacity of the popup
 *     
 *     // Display custom discovery UI, play particle effects, etc.
 * });
 * }</pre>
 */
public interface ClientDiscoveryPopupEvent {
    
    /**
     * Event fired when a discovery popup is visible.
     */
    Event<ClientDiscoveryPopupCallback> EVENT = EventFactory.createArrayBacked(
        ClientDiscoveryPopupCallback.class,
        listeners -> (regionId, regionName, description, alpha) -> {
            // Listeners run in the order they were registered, on the thread that invokes the
            // event; an exception in one listener stops the rest.
            for (ClientDiscoveryPopupCallback listener : listeners) {
                // This fires on every call while the popup is visible, not just once, so listeners
                // should be cheap and should expect alpha to change between calls.
                listener.onDiscoveryPopupVisible(regionId, regionName, description, alpha);
            }
        }
    );
    
    /**
     * Callback interface for discovery popup events.
     */
    @FunctionalInterface
    interface ClientDiscoveryPopupCallback {
        /**
         * Called when a discovery popup is visible.
         * 
         * @param regionId ID of the discovered region
         * @param regionName Display name of the region (e.g., "Gondor")
         * @param description Region description
         * @param alpha Current opacity of the popup
         */
        void onDiscoveryPopupVisible(String regionId, String regionName, 
                                     String description, float alpha);
    }
}
