package mc.ardacraft.ardaregions.client;

import mc.ardacraft.ardaregions.client.cache.ClientTileCache;
import mc.ardacraft.ardaregions.client.command.RegionMapCommand;
import mc.ardacraft.ardaregions.client.network.ClientNetworkHandler;
import mc.ardacraft.ardaregions.client.render.RegionHUD;
import mc.ardacraft.ardaregions.client.render.RegionWorldRenderer;
import mc.ardacraft.ardaregions.client.screen.RegionMapScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_5321;

/**
 * Client-side initialization for ArdaRegions mod.
 * 
 * <p>Sets up the HUD and client-side components on client initialization.</p>
 */
public class ArdaRegionsClient implements ClientModInitializer {
    
    private static ClientRegionManager regionManager;
    private static RegionHUD regionHUD;
    private static RegionWorldRenderer regionWorldRenderer;
    /**
     * The value is null whenever no world is loaded, so a fresh join does not count as a dimension
     * change; the JOIN handler resets the grace period instead.
     */
    private static class_5321<class_1937> lastWorldKey; // Track last world key for dimension change detection
    private static ClientTileCache globalTileCache; // Tile cache shared across MapScreen instances
    
    @Override
    public void onInitializeClient() {
        // The client instance already exists during initialization, so the HUD and renderer below
        // can hold a reference to it.
        class_310 client = class_310.method_1551();
        
        // Create the region manager (must be first)
        regionManager = new ClientRegionManager();
        
        // Create the HUD
        regionHUD = new RegionHUD(client, regionManager);
        
        // Create the world renderer for 3D rendering
        regionWorldRenderer = new RegionWorldRenderer(client);
        
        // Create the global tile cache
        globalTileCache = new ClientTileCache();
        
        // Register network handlers
        ClientNetworkHandler.register();
        
        // Register world rendering callback
        regionWorldRenderer.register();
        
        // Register client commands
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // Catching here stops a failure in command registration from breaking the rest of the
            // callback chain; the map command is then unavailable.
            try {
                RegionMapCommand.register(dispatcher);
            } catch (Exception e) {
                System.err.println("[ArdaRegions Client] ERROR registering client commands: " + e.getMessage());
            }
        });
        
        // Enable discovery grace period when joining a world
        ClientPlayConnectionEvents.JOIN.register((handler, sender, minecraftClient) -> {
            // JOIN may fire off the main client thread, so the reset is moved onto the client
            // thread to avoid touching regionManager from two threads.
            minecraftClient.execute(() -> {
                regionManager.resetDiscoveryGrace();
            });
        });
        
        // Register client tick handler
        ClientTickEvents.END_CLIENT_TICK.register(minecraftClient -> {
            // Detect dimension changes and reset discovery grace period
            if (minecraftClient.field_1687 != null) {
                // The world key is read each tick; comparing it to the previous key detects a
                // dimension switch without needing a separate dimension-change event.
                class_5321<class_1937> currentKey = minecraftClient.field_1687.method_27983();
                
                // Check if dimension changed by comparing world keys
                if (lastWorldKey != null && !lastWorldKey.equals(currentKey)) {
                    // Dimension changed - reset grace period
                    regionManager.resetDiscoveryGrace();
                }
                
                // This must be updated after the comparison above, or the change would never be
                // seen.
                lastWorldKey = currentKey;
            } else {
                lastWorldKey = null;
            }
            
            // Tick map screen banner
            RegionMapScreen.tickMapBanner();
            
            // The region manager ticks only while both a player and a world exist, because it
            // works from the player's position in the loaded world. The map banner and map command
            // above and below still tick when no world is loaded.
            if (minecraftClient.field_1724 != null && minecraftClient.field_1687 != null) {
                // Update region manager
                regionManager.tick();
            }
            
            // Tick map command
            RegionMapCommand.tick(minecraftClient);
        });
        
        // Register HUD render callback
        HudRenderCallback.EVENT.register((drawContext, tickDelta) -> {
            // Draws on every frame; tickDelta is passed through so the HUD can interpolate between
            // ticks.
            regionHUD.render(drawContext, tickDelta);
        });
    }
    
    /**
     * Get the region manager instance.
     * 
     * @return ClientRegionManager instance
     */
    public static ClientRegionManager getRegionManager() {
        return regionManager;
    }
    
    /**
     * Get the region HUD instance.
     * 
     * @return RegionHUD instance
     */
    public static RegionHUD getRegionHUD() {
        return regionHUD;
    }
    
    /**
     * Get the region world renderer instance.
     * 
     * @return RegionWorldRenderer instance
     */
    public static RegionWorldRenderer getRegionWorldRenderer() {
        return regionWorldRenderer;
    }
    
    /**
     * Get the global tile cache instance.
     * 
     * @return ClientTileCache instance shared across all MapScreens
     */
    public static ClientTileCache getGlobalTileCache() {
        return globalTileCache;
    }
}
