package mc.ardacraft.ardaregions.api;

/**
 * Interface for registering with the ArdaRegions API during mod initialization.
 * 
 * <p>Other mods can implement this interface and register their implementation
 * in their {@code fabric.mod.json} file under the {@code arda-regions:api} entrypoint.
 * This allows them to receive the API instance early in their initialization lifecycle.</p>
 * 
 * <p>Example implementation:</p>
 * <pre>
 * public class MyApiConsumer implements ArdaRegionsApiEntrypoint {
 *     {@literal @}Override
 *     public void onApiReady(ArdaRegionsAPI api) {
 *         // API is ready, register event listeners, etc.
 *         api.getRegionDiscoveredEvent().register((player, regionId, isFirst) -> {
 *             // Handle discovery
 *         });
 *     }
 * }
 * </pre>
 * 
 * <p>And in {@code fabric.mod.json}:</p>
 * <pre>
 * "entrypoints": {
 *   "arda-regions:api": [
 *     "com.example.MyApiConsumer"
 *   ]
 * }
 * </pre>
 */
public interface ArdaRegionsApiEntrypoint {
    
    /**
     * Called when the ArdaRegions API is ready for use.
     * This is called during ArdaRegions mod initialization.
     * 
     * <p>You can register event listeners, cache the API instance, or perform other setup here.</p>
     * 
     * @param api The ArdaRegions API instance
     */
    void onApiReady(ArdaRegionsAPI api);
}
