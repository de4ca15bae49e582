package mc.ardacraft.ardaregions;

import mc.ardacraft.ardaregions.api.ArdaRegionsAPI;
import mc.ardacraft.ardaregions.api.ArdaRegionsAPIImpl;
import mc.ardacraft.ardaregions.api.ArdaRegionsApiEntrypoint;
import mc.ardacraft.ardaregions.debug.DiscoveryApiEndpointSmokeTestHook;
import mc.ardacraft.ardaregions.server.ServerRegionManager;
import mc.ardacraft.ardaregions.server.command.ProcessTilesCommand;
import mc.ardacraft.ardaregions.server.network.ServerNetworkHandler;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Main mod class for ArdaRegions.
 */
public class ArdaRegions implements ModInitializer {
    
    /**
     * Fixed ids that other code may use as keys; changing them is a breaking change.
     */
    public static final String MOD_ID = "arda-regions";
    public static final String MOD_NAME = "ArdaRegions";
    
    @Override
    public void onInitialize() {
        // Initialize server-side systems
        ServerRegionManager.initialize();
        ServerNetworkHandler.register();
        ProcessTilesCommand.register();
        
        // Initialize public API
        ArdaRegionsAPIImpl.initialize();
        
        // Discovery API endpoint smoke test hook
        DiscoveryApiEndpointSmokeTestHook.register();
        
        // Register API entrypoints from other mods
        registerApiEntrypoints();
    }
    
    /**
     * Register API entrypoints from other mods.
     * Uses Fabric's entrypoint system to find mods that implement ArdaRegionsApiEntrypoint.
     */
    private void registerApiEntrypoints() {
        // Entrypoints run inside onInitialize, after ArdaRegionsAPIImpl.initialize(), so a
        // consumer always sees a built API; moving this call earlier would make every consumer
        // fail.
        FabricLoader.getInstance()
            .getEntrypointContainers("arda-regions:api", ArdaRegionsApiEntrypoint.class)
            .forEach(entrypoint -> {
                // Each entrypoint gets its own try, so one failing consumer is logged and skipped
                // and never stops the others or aborts mod startup.
                try {
                    // ArdaRegionsAPI.getInstance() throws rather than returning null, so the else
                    // branch only runs if that contract changes; the throw itself lands in the
                    // catch below.
                    ArdaRegionsAPI api = ArdaRegionsAPI.getInstance();
                    if (api != null) {
                        entrypoint.getEntrypoint().onApiReady(api);
                    } else {
                        // Log warning but don't fail
                        System.err.println("[ArdaRegions] API not initialized, skipping entrypoint: " + 
                            entrypoint.getProvider().getMetadata().getId());
                    }
                } catch (Exception e) {
                    // Only the message is printed, not the stack trace, and the exception is not
                    // rethrown.
                    System.err.println("[ArdaRegions] Error registering API entrypoint from mod " +
                        entrypoint.getProvider().getMetadata().getId() + ": " + e.getMessage());
                }
            });
    }
    
    /**
     * Gets the region manager instance.
     * 
     * @return The server region manager
     */
    public static ServerRegionManager getRegionManager() {
        return ServerRegionManager.getInstance();
    }
}
