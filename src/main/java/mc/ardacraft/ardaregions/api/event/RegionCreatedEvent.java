package mc.ardacraft.ardaregions.api.event;

import mc.ardacraft.ardaregions.api.data.ApiRegion;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * Fired when a new region is created.
 * 
 * <h3>Example Usage:</h3>
 * <pre>{@code
 * RegionCreatedEvent.EVENT.register(region -> {
 *     System.out.println("New region created: " + region.getName());
 *     
 *     // Your custom logic here
 *     // e.g., initialize region-specific data, grant permissions, etc.
 * });
 * }</pre>
 */
public interface RegionCreatedEvent {
    
    /**
     * Region created event.
     */
    Event<RegionCreatedCallback> EVENT = EventFactory.createArrayBacked(
        RegionCreatedCallback.class,
        listeners -> region -> {
            // Every listener gets the same ApiRegion instance; it is immutable, so no listener can
            // change what later listeners see.
            for (RegionCreatedCallback listener : listeners) {
                // An exception thrown here propagates to the code that fired the event and skips
                // the remaining listeners.
                listener.onRegionCreated(region);
            }
        }
    );
    
    /**
     * Callback interface for region creation events.
     */
    @FunctionalInterface
    interface RegionCreatedCallback {
        /**
         * Called when a region is created.
         * 
         * @param region The newly created region (immutable snapshot)
         */
        void onRegionCreated(ApiRegion region);
    }
}
