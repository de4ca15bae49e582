/*
 * Resets region discovery progress for the calling player or for a named player through
 * ServerRegionManager.resetPlayerDiscoveries, and sends any online target a DiscoveryUpdatePayload
 * holding an empty set. executeResetSelf needs a player behind the source. executeResetOther
 * checks PermissionHelper.isAdmin itself and then resolves the name to a UUID, first among online
 * players via method_3760().method_14566 and otherwise through the user cache from method_3793.
 * Offline targets have their stored progress reset but get no packet.
 */
package mc.ardacraft.ardaregions.server.command;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import mc.ardacraft.ardaregions.network.DiscoveryUpdatePayload;
import mc.ardacraft.ardaregions.network.RegionPackets;
import mc.ardacraft.ardaregions.server.ServerRegionManager;
import mc.ardacraft.ardaregions.server.permission.PermissionHelper;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2168;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3312;

public class ResetProgressCommand {

    /**
     * Returns 0 without changing anything when method_44023 gives null; otherwise it returns 1
     * after the reset.
     */
    public static int executeResetSelf(class_2168 source) {
        if (source.method_44023() == null) {
            source.method_9226(() -> class_2561.method_43470("§c[ArdaRegions] This command can only be used by players.§r"), false);
            return 0;
        }
        UUID playerUuid = source.method_44023().method_5667();
        ServerRegionManager.getInstance().resetPlayerDiscoveries(playerUuid);
        
        // Send empty discovery update to trigger client-side reset
        class_3222 playerEntity = source.method_44023();
        if (playerEntity != null) {
            sendDiscoveryUpdateAndTriggerCheck(playerEntity, Collections.emptySet());
            playerEntity.method_7353(class_2561.method_43470("§a[ArdaRegions] Your discovery progress has been reset.§r"), false);
        }

        // A player running this gets the text twice: once directly through method_7353 above and
        // once here as command feedback.
        source.method_9226(() -> class_2561.method_43470("§a[ArdaRegions] Your discovery progress has been reset.§r"), false);
        return 1;
    }

    public static int executeResetOther(class_2168 source, String targetPlayerName) {
        if (!PermissionHelper.isAdmin(source)) {
            source.method_9226(() -> class_2561.method_43470("§c[ArdaRegions] You don't have permission to reset other players' progress.§r"),
                    false);
            return 0;
        }

        // Online players are searched first, and the user cache is consulted only when this lookup
        // misses.
        class_3222 targetPlayer = source.method_9211().method_3760().method_14566(targetPlayerName);
        UUID targetUuid = null;
        String targetDisplayName = targetPlayerName;

        if (targetPlayer == null) {
            // Player not online, look up the UUID in the user cache
            try {
                class_3312 userCache = source.method_9211().method_3793();
                Optional<GameProfile> profile = userCache.method_14515(targetPlayerName);
                if (profile.isPresent()) {
                    targetUuid = profile.get().getId();
                    // For an offline player, the reply uses the profile's stored name rather than
                    // the text that was typed.
                    targetDisplayName = profile.get().getName(); // Use the canonical name from profile
                } else {
                    source.method_9226(() -> class_2561.method_43470("§c[ArdaRegions] Player '" + targetPlayerName + "' not found.§r"), false);
                    return 0;
                }
            } catch (Exception e) {
                System.err.println("[ArdaRegions] Error looking up player: " + e.getMessage());
                source.method_9226(() -> class_2561.method_43470("§c[ArdaRegions] Error looking up player '" + targetPlayerName + "'.§r"), false);
                return 0;
            }

        } else {
            targetUuid = targetPlayer.method_5667();
            targetDisplayName = targetPlayer.method_5477().getString();
        }
        
        // Each branch above either sets targetUuid or returns, so this guard fires only if a
        // player or profile yields a null id.
        if (targetUuid == null) {
             source.method_9226(() -> class_2561.method_43470("§c[ArdaRegions] Could not resolve UUID for player '" + targetPlayerName + "'.§r"), false);
             return 0;
        }

        ServerRegionManager.getInstance().resetPlayerDiscoveries(targetUuid);

        // An offline target receives no packet or message; only the stored progress is reset.
        if (targetPlayer != null) {
             // Send empty discovery update to trigger client-side reset
            sendDiscoveryUpdateAndTriggerCheck(targetPlayer, Collections.emptySet());
            targetPlayer.method_7353(class_2561.method_43470("§a[ArdaRegions] Your discovery progress has been reset by an administrator.§r"), false);
        }

        String successMessage = "§a[ArdaRegions] Reset discovery progress for player: " + targetDisplayName + "§r";
        source.method_9226(() -> class_2561.method_43470(successMessage), false);
        // When the executor is a player, it sees the confirmation both as feedback and through
        // method_7353. Sources without a player get only the feedback.
        class_3222 executor = source.method_44023();
        if (executor != null) {
             executor.method_7353(class_2561.method_43470(successMessage), false);
        }
        return 1;
    }

    // Sends the discovery update packet to the player
    private static void sendDiscoveryUpdateAndTriggerCheck(class_3222 player, Set<String> discoveredRegions) {
        // The payload is serialised into a new unpooled buffer with DiscoveryUpdatePayload.write
        // and sent on the RegionPackets.DISCOVERY_UPDATE channel. Both reset paths pass an empty
        // set here.
        DiscoveryUpdatePayload updatePayload = new DiscoveryUpdatePayload(discoveredRegions);
        class_2540 buf = new class_2540(Unpooled.buffer());
        DiscoveryUpdatePayload.write(buf, updatePayload);
        ServerPlayNetworking.send(player, RegionPackets.DISCOVERY_UPDATE, buf);
    }
}
