/*
 * Keeps two old static entry points working by forwarding each call unchanged to ModDirectories:
 * one resolves the per-world data directory from a server, the other the legacy config directory.
 */
package mc.ardacraft.ardaregions.data;

import java.io.File;

import net.minecraft.server.MinecraftServer;

/**
 * Deprecated compatibility wrapper for ModDirectories.
 * 
 * @deprecated Use ModDirectories instead
 */
@Deprecated
public class ConfigDirectory {
    
    @Deprecated
    public static File getConfigDirectory(MinecraftServer server) {
        return ModDirectories.getWorldDataDir(server);
    }
    
    @Deprecated
    public static File getDefaultConfigDirectory() {
        return ModDirectories.getLegacyConfigDirectory();
    }
}
