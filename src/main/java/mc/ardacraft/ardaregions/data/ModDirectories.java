package mc.ardacraft.ardaregions.data;

import java.io.File;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Utility class for managing mod directory paths.
 * 
 * Directory Structure:
 * - Client config: .minecraft/config/arda-regions/
 * - Server config: world/serverconfig/arda-regions/
 * - World-specific data: world/arda-regions/
 */
public class ModDirectories {
    /**
     * Used as the last path segment under every base directory, so changing it moves all stored
     * config and data.
     */
    private static final String MOD_ID = "arda-regions";
    
    /**
     * Get the client config directory: .minecraft/config/arda-regions/
     * Uses Fabric API to get standard config directory
     * 
     * @return The client config directory (created if it doesn't exist)
     */
    public static File getClientConfigDir() {
        Path configPath = FabricLoader.getInstance().getConfigDir().resolve(MOD_ID);
        File configDir = configPath.toFile();
        
        // mkdirs result is not checked, so the returned directory may still not exist if creation
        // fails.
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        
        return configDir;
    }
    
    /**
     * Get the server config directory: world/serverconfig/arda-regions/
     * 
     * @param server The Minecraft server instance
     * @return The server config directory (created if it doesn't exist)
     */
    public static File getServerConfigDir(MinecraftServer server) {
        // A null server, or any exception while resolving the save path, falls back to the
        // user.dir config folder instead of failing.
        if (server != null) {
            try {
                // Get server config directory: world/serverconfig/
                // field_24188 is the world root save path
                Path serverConfigPath = server.method_27050(class_5218.field_24188)
                    .resolve("serverconfig")
                    .resolve(MOD_ID);
                File serverConfigDir = serverConfigPath.toFile();
                
                if (!serverConfigDir.exists()) {
                    serverConfigDir.mkdirs();
                }
                
                return serverConfigDir;
            } catch (Exception e) {
                // Fall back to legacy location if method fails
                return getLegacyConfigDirectory();
            }
        }
        return getLegacyConfigDirectory();
    }
    
    /**
     * Get the world-specific data directory: world/arda-regions/
     * 
     * @param server The Minecraft server instance
     * @return The world-specific data directory (created if it doesn't exist)
     */
    public static File getWorldDataDir(MinecraftServer server) {
        // On fallback, world data lands in the same user.dir config folder as server config, so
        // both share one directory.
        if (server != null) {
            try {
                // Get world directory: world/arda-regions/
                // field_24188 is the world root save path
                Path worldDataPath = server.method_27050(class_5218.field_24188)
                    .resolve(MOD_ID);
                File worldDataDir = worldDataPath.toFile();
                
                if (!worldDataDir.exists()) {
                    worldDataDir.mkdirs();
                }
                
                return worldDataDir;
            } catch (Exception e) {
                // Fall back to legacy location if method fails
                return getLegacyConfigDirectory();
            }
        }
        return getLegacyConfigDirectory();
    }
    
    /**
     * Get the legacy player data directory (for migration purposes)
     * 
     * @param server The Minecraft server instance
     * @return The legacy player data directory (created if it doesn't exist)
     */
    public static File getLegacyPlayerDataDir(MinecraftServer server) {
        // Unlike the other accessors, this falls back to user.dir/world/playerdata/arda-regions
        // rather than the legacy config folder.
        if (server != null) {
            try {
                // field_24182 is the player data save path
                Path playerDataPath = server.method_27050(class_5218.field_24182)
                    .resolve(MOD_ID);
                File playerDataDir = playerDataPath.toFile();
                
                if (!playerDataDir.exists()) {
                    playerDataDir.mkdirs();
                }
                
                return playerDataDir;
            } catch (Exception e) {
                // Fallback to user.dir if method fails
            }
        }
        // Relative to the process working directory, so the result depends on where the server was
        // launched.
        File runDir = new File(System.getProperty("user.dir"));
        File playerDataDir = new File(runDir, "world" + File.separator + "playerdata" + File.separator + MOD_ID);
        if (!playerDataDir.exists()) {
            playerDataDir.mkdirs();
        }
        return playerDataDir;
    }
    
    /**
     * Legacy directory accessor (for backwards compatibility)
     * Returns: user.dir/config/arda-regions/
     */
    public static File getLegacyConfigDirectory() {
        // Every fallback path in this class ends here, so it must not depend on a server instance.
        File configDir = new File(System.getProperty("user.dir"), "config" + File.separator + MOD_ID);
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        return configDir;
    }
    
    /**
     * Legacy world data directory accessor (for backwards compatibility)
     * Returns: world/arda-regions/
     */
    public static File getLegacyWorldDataDir(MinecraftServer server) {
        // Unlike the other accessors, this one never creates the directory, so callers must check
        // that it exists.
        if (server != null) {
            try {
                File worldDir = server.method_27050(class_5218.field_24188).toFile();
                return new File(worldDir, MOD_ID);
            } catch (Exception e) {
                // Fall back if method fails
            }
        }
        return getLegacyConfigDirectory();
    }
}
