package mc.ardacraft.ardaregions.api.event;

import mc.ardacraft.ardaregions.api.data.ApiRegion;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * Fired when a region is updated.
 * 
 * <p>Provides both the old and new state of the region.</p>
 * 
 * <h3>Example Usage:</h3>
 * <pre>{@code
 * RegionUpdatedEvent.EVENT.register((oldRegion, newRegion) -> {
 *     System.out.println("Region updated: " + newRegion.getId());
 *     
 *     // Compare old and new state
 *     if (!oldRegion.getName().equals(newRegion.getName())) {
 *         System.out.println("Name changed: " + oldRegion.getName() + " -> " + newRegion.getName());
 *     }
 * });
 * }</pre>
 */
public interface RegionUpdatedEvent {
    
    /**
     * Region updated event.
     * 
     * <p>Both old and new states are provided as immutable snapshots.</p>
     */
    Event<RegionUpdatedCallback> EVENT = EventFactory.createArrayBacked(
        RegionUpdatedCallback.class,
        listeners -> (oldRegion, newRegion) -> {
            // Both snapshots are immutable, so listeners can keep them for comparison without
            // copying.
            for (RegionUpdatedCallback listener : listeners) {
                listener.onRegionUpdated(oldRegion, newRegion);
            }
        }
    );
    
    /**
     * Callback interface for region update events.
     */
    @FunctionalInterface
    interface RegionUpdatedCallback {
        /**
         * Called when a region is updated.
         * 
         * @param oldRegion Previous state of the region
         * @param newRegion New state of the region
         */
        void onRegionUpdated(ApiRegion oldRegion, ApiRegion newRegion);
    }
}
