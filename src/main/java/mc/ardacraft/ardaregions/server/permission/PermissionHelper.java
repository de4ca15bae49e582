package mc.ardacraft.ardaregions.server.permission;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.minecraft.class_2168;
import net.minecraft.class_3222;

/**
 * Admin-only gate for region commands; every node resolves to the same OP level, so the
 * Permissions API decides by node and falls back to OP level 2.
 */
public class PermissionHelper {
    // Permission node constants
    public static final String PERM_ADMIN = "ardaregions.admin";
    
    // Single OP level requirement used for all permission nodes
    private static final int OP_LEVEL_ADMIN = 2;
    
    /**
     * Get the required OP level for a given permission node.
     * All permission nodes currently require OP_LEVEL_ADMIN.
     * 
     * @param permission The permission node
     * @return The required OP level (always OP_LEVEL_ADMIN = 2)
     */
    private static int getRequiredOpLevel(String permission) {
        // All region management permissions are admin-only
        return OP_LEVEL_ADMIN;
    }
    
    /**
     * Check if a command source has a specific permission
     * @param source The command source to check
     * @param permission The permission node to check
     * @return true if the source has permission, false otherwise
     */
    public static boolean hasPermission(class_2168 source, String permission) {
        // Use Fabric Permissions API, falling back to the required OP level
        return Permissions.check(source, permission, getRequiredOpLevel(permission));
    }
    
    /**
     * Check if a player has a specific permission
     * @param player The player to check
     * @param permission The permission node to check
     * @return true if the player has permission, false otherwise
     */
    public static boolean hasPermission(class_3222 player, String permission) {
        // Same check as the command-source overload, for a player object; the fallback is again OP
        // level 2.
        return Permissions.check(player, permission, getRequiredOpLevel(permission));
    }
    
    /**
     * Check if a command source is an admin (has admin permission)
     * @param source The command source to check
     * @return true if the source is an admin, false otherwise
     */
    public static boolean isAdmin(class_2168 source) {
        // A source counts as admin exactly when it holds the admin node or meets the OP-level
        // fallback.
        return hasPermission(source, PERM_ADMIN);
    }
}
