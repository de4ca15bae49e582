/*
 * Registers the client-side /ardaregions command tree with Brigadier, and opens the map screen
 * later from a per-tick hook. Most subcommands first test ClientPlayNetworking.canSend for a
 * packet channel. They then either serialize a request payload and send it, or ask
 * ClientNetworkHandler.checkPermission for "ardaregions.admin" and act in a callback that
 * client.execute moves onto the client's task queue. The panel subcommand only sets the static
 * pendingScreenOpen flag, so tick must be called regularly for the screen to appear. Completion
 * for the region id argument reads the ids held by the client region manager.
 */
package mc.ardacraft.ardaregions.client.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import io.netty.buffer.Unpooled;

import java.util.Map;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.ClientRegionManager;
import mc.ardacraft.ardaregions.client.network.ClientNetworkHandler;
import mc.ardacraft.ardaregions.client.render.RegionWorldRenderer;
import mc.ardacraft.ardaregions.client.screen.RegionMapScreen;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.network.ProcessTilesRequestPayload;
import mc.ardacraft.ardaregions.network.RegionPackets;
import mc.ardacraft.ardaregions.network.ResetProgressRequestPayload;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_408;

/**
 * Client-side command for opening and managing the region map screen.
 * Uses Fabric's Client Command API to register /ardaregions commands.
 */
public class RegionMapCommand {
    /**
     * Shared between the panel permission callback, which sets it inside client.execute, and tick,
     * which reads and clears it. It stays true across ticks until tick's screen condition is met,
     * so one granted request opens at most one screen.
     */
    private static boolean pendingScreenOpen = false;

    /**
     * Builds the whole tree in a single dispatcher.register call. If building throws, the
     * exception is caught and only its message is printed, so none of the /ardaregions nodes get
     * registered and the caller never sees the failure.
     */
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        try {
            // The bare literal with no arguments prints a help listing. The subcommands hang off
            // it through the chained then calls below.
            dispatcher.register(ClientCommandManager.literal("ardaregions")
                .executes(context -> {
                    // With no player on the source, no help is printed, but the command still
                    // reports success.
                    if (context.getSource().getPlayer() != null) {
                        context.getSource().getPlayer().method_7353(
                            class_2561.method_43470("§6======== ArdaRegions Commands ========§r"),
                            false
                        );
                        context.getSource().getPlayer().method_7353(class_2561.method_43470(""), false);
                        context.getSource().getPlayer().method_7353(class_2561.method_43470("  §7• §e/ardaregions resetprogress§r"), false);
                        context.getSource().getPlayer().method_7353(class_2561.method_43470("    §7Reset your discovery progress§r"), false);
                        context.getSource().getPlayer().method_7353(class_2561.method_43470(""), false);
                        context.getSource().getPlayer().method_7353(class_2561.method_43470("  §7• §e/ardaregions panel§r"), false);
                        context.getSource().getPlayer().method_7353(class_2561.method_43470("    §7Open the interactive regions map§r"), false);
                        context.getSource().getPlayer().method_7353(class_2561.method_43470("  §7• §e/ardaregions viewcurrent§r"), false);
                        context.getSource().getPlayer().method_7353(class_2561.method_43470("    §7Show your current region in 3D§r"), false);
                        context.getSource().getPlayer().method_7353(class_2561.method_43470("  §7• §e/ardaregions viewall§r"), false);
                        context.getSource().getPlayer().method_7353(class_2561.method_43470("    §7Show all regions in 3D§r"), false);
                        context.getSource().getPlayer().method_7353(class_2561.method_43470("  §7• §e/ardaregions viewnone§r"), false);
                        context.getSource().getPlayer().method_7353(class_2561.method_43470("    §7Hide all region visualisations§r"), false);
                        context.getSource().getPlayer().method_7353(class_2561.method_43470("  §7• §e/ardaregions view <id>§r"), false);
                        context.getSource().getPlayer().method_7353(class_2561.method_43470("    §7Show a specific region by ID§r"), false);
                        context.getSource().getPlayer().method_7353(class_2561.method_43470("  §7• §e/ardaregions processbluemaptiles§r"), false);
                        context.getSource().getPlayer().method_7353(class_2561.method_43470("    §7Request server BlueMap tile processing (admin)§r"), false);
                        context.getSource().getPlayer().method_7353(class_2561.method_43470("  §7• §e/ardaregions resetprogress <player>§r"), false);
                        context.getSource().getPlayer().method_7353(class_2561.method_43470("    §7Reset a player's discovery progress§r"), false);
                    }
                    // Brigadier treats the returned int as the result count, so 1 marks the
                    // command as run whether or not any help was printed.
                    return 1;
                })
                .then(ClientCommandManager.literal("panel")
                    .executes(context -> {
                        class_310 client = context.getSource().getClient();

                        // canSend is false when the server side has not registered this channel,
                        // which includes not being connected. Returning 0 then reports the command
                        // as failed, unlike the request-sending subcommands below.
                        if (!ClientPlayNetworking.canSend(RegionPackets.REQUEST_PERMISSION_CHECK)) {
                            if (client.field_1724 != null) {
                                client.field_1724.method_7353(
                                    class_2561.method_43470("§c[ArdaRegions] Error: Not connected to server!§r"),
                                    false
                                );
                            }
                            return 0;
                        }

                        // The permission reply arrives through a callback. client.execute defers
                        // the work to the client thread, so flag writes and player messages happen
                        // there no matter which thread delivers the answer.
                        ClientNetworkHandler.checkPermission("ardaregions.admin", allowed -> {
                            client.execute(() -> {
                                // When allowed, the flag is set instead of opening the screen
                                // here. tick waits until the chat screen is no longer shown, so a
                                // screen that chat would replace when it closes is never opened.
                                if (allowed) {
                                    // Permission granted - open the map screen
                                    pendingScreenOpen = true;
                                } else {
                                    // Permission denied
                                    if (client.field_1724 != null) {
                                        client.field_1724.method_7353(
                                            class_2561.method_43470("§c[ArdaRegions] You don't have permission to use this command.§r"),
                                            false
                                        );
                                    }
                                }
                            });
                        });

                        // Returns before the permission answer exists, so the result count
                        // reflects only that the request was sent, not whether access was granted.
                        return 1;
                    }))
                .then(ClientCommandManager.literal("resetprogress")
                    .executes(context -> {
                        class_310 client = context.getSource().getClient();
                        // Without a player argument the payload is built with its no-argument
                        // constructor. The server receives no target name in that case.
                        if (ClientPlayNetworking.canSend(RegionPackets.REQUEST_RESET_PROGRESS)) {
                            ResetProgressRequestPayload payload = new ResetProgressRequestPayload();
                            // Each send uses a fresh class_2540 wrapped around an Unpooled heap
                            // buffer. The payload's static write fills it before the buffer is
                            // handed to ClientPlayNetworking.send.
                            class_2540 buf = new class_2540(Unpooled.buffer());
                            ResetProgressRequestPayload.write(buf, payload);
                            ClientPlayNetworking.send(RegionPackets.REQUEST_RESET_PROGRESS, buf);
                        } else if (client.field_1724 != null) {
                            client.field_1724.method_7353(
                                class_2561.method_43470("§c[ArdaRegions] Error: Not connected to server!§r"),
                                false
                            );
                        }
                        // Returns 1 even on the not-connected branch, so only the message shows
                        // the failure here.
                        return 1;
                    })
                    .then(ClientCommandManager.argument("player", StringArgumentType.string())
                        .executes(context -> {
                            // StringArgumentType.string() accepts one unquoted word or a quoted
                            // string. The name goes into the payload exactly as typed, with no
                            // client-side check that such a player exists.
                            String targetPlayer = StringArgumentType.getString(context, "player");
                            class_310 client = context.getSource().getClient();
                            if (ClientPlayNetworking.canSend(RegionPackets.REQUEST_RESET_PROGRESS)) {
                                ResetProgressRequestPayload payload = new ResetProgressRequestPayload(targetPlayer);
                                class_2540 buf = new class_2540(Unpooled.buffer());
                                ResetProgressRequestPayload.write(buf, payload);
                                ClientPlayNetworking.send(RegionPackets.REQUEST_RESET_PROGRESS, buf);
                            } else if (client.field_1724 != null) {
                                client.field_1724.method_7353(
                                    class_2561.method_43470("§c[ArdaRegions] Error: Not connected to server!§r"),
                                    false
                                );
                            }
                            return 1;
                        })))
                .then(ClientCommandManager.literal("processbluemaptiles")
                    .executes(context -> {
                        class_310 client = context.getSource().getClient();
                        // Unlike the view and panel subcommands, no client-side permission check
                        // is made here. The request goes straight out when the channel can send.
                        if (ClientPlayNetworking.canSend(RegionPackets.REQUEST_PROCESS_TILES)) {
                            ProcessTilesRequestPayload payload = new ProcessTilesRequestPayload();
                            class_2540 buf = new class_2540(Unpooled.buffer());
                            ProcessTilesRequestPayload.write(buf, payload);
                            ClientPlayNetworking.send(RegionPackets.REQUEST_PROCESS_TILES, buf);
                        } else if (client.field_1724 != null) {
                            // This error text lacks the [ArdaRegions] prefix that the other
                            // subcommands put on the same message.
                            client.field_1724.method_7353(
                                class_2561.method_43470("§cError: Not connected to server!§r"),
                                false
                            );
                        }
                        return 1;
                    }))
                .then(ClientCommandManager.literal("viewall")
                    .executes(context -> {
                        class_310 client = context.getSource().getClient();

                        // Same connection guard as panel. The permission request below uses the
                        // REQUEST_PERMISSION_CHECK channel, so that channel is the one tested.
                        if (!ClientPlayNetworking.canSend(RegionPackets.REQUEST_PERMISSION_CHECK)) {
                            if (client.field_1724 != null) {
                                client.field_1724.method_7353(
                                    class_2561.method_43470("§c[ArdaRegions] Error: Not connected to server!§r"),
                                    false
                                );
                            }
                            return 0;
                        }

                        ClientNetworkHandler.checkPermission("ardaregions.admin", allowed -> {
                            client.execute(() -> {
                                if (allowed) {
                                    // If the renderer is null, the granted branch does nothing and
                                    // sends no message. The player then sees neither success nor
                                    // error.
                                    RegionWorldRenderer renderer = ArdaRegionsClient.getRegionWorldRenderer();
                                    if (renderer != null) {
                                        // viewAll is called only after both the permission answer
                                        // and the renderer check succeed, and the confirmation
                                        // goes out only after that call returns.
                                        renderer.getVisibilityManager().viewAll();
                                        if (client.field_1724 != null) {
                                            client.field_1724.method_7353(
                                                class_2561.method_43470("§a[ArdaRegions] Showing all regions§r"),
                                                false
                                            );
                                        }
                                    }
                                } else {
                                    if (client.field_1724 != null) {
                                        client.field_1724.method_7353(
                                            class_2561.method_43470("§c[ArdaRegions] You don't have permission to use this command.§r"),
                                            false
                                        );
                                    }
                                }
                            });
                        });

                        return 1;
                    }))
                .then(ClientCommandManager.literal("viewnone")
                    .executes(context -> {
                        // viewnone follows the same guard, permission and renderer steps as
                        // viewall, differing only in calling viewOff and in its confirmation text.
                        class_310 client = context.getSource().getClient();

                        if (!ClientPlayNetworking.canSend(RegionPackets.REQUEST_PERMISSION_CHECK)) {
                            if (client.field_1724 != null) {
                                client.field_1724.method_7353(
                                    class_2561.method_43470("§c[ArdaRegions] Error: Not connected to server!§r"),
                                    false
                                );
                            }
                            return 0;
                        }

                        ClientNetworkHandler.checkPermission("ardaregions.admin", allowed -> {
                            client.execute(() -> {
                                if (allowed) {
                                    RegionWorldRenderer renderer = ArdaRegionsClient.getRegionWorldRenderer();
                                    if (renderer != null) {
                                        // viewOff is the call that hides every region. It runs on
                                        // the client thread because it sits inside client.execute.
                                        renderer.getVisibilityManager().viewOff();
                                        if (client.field_1724 != null) {
                                            client.field_1724.method_7353(
                                                class_2561.method_43470("§a[ArdaRegions] Region visualisation disabled§r"),
                                                false
                                            );
                                        }
                                    }
                                } else {
                                    if (client.field_1724 != null) {
                                        client.field_1724.method_7353(
                                            class_2561.method_43470("§c[ArdaRegions] You don't have permission to use this command.§r"),
                                            false
                                        );
                                    }
                                }
                            });
                        });

                        return 1;
                    }))
                .then(ClientCommandManager.literal("viewcurrent")
                    .executes(context -> {
                        // viewcurrent repeats the same guard and permission pattern, and calls
                        // viewCurrent on the visibility manager.
                        class_310 client = context.getSource().getClient();

                        if (!ClientPlayNetworking.canSend(RegionPackets.REQUEST_PERMISSION_CHECK)) {
                            if (client.field_1724 != null) {
                                client.field_1724.method_7353(
                                    class_2561.method_43470("§c[ArdaRegions] Error: Not connected to server!§r"),
                                    false
                                );
                            }
                            return 0;
                        }

                        ClientNetworkHandler.checkPermission("ardaregions.admin", allowed -> {
                            client.execute(() -> {
                                if (allowed) {
                                    RegionWorldRenderer renderer = ArdaRegionsClient.getRegionWorldRenderer();
                                    if (renderer != null) {
                                        // Which region counts as current is decided inside the
                                        // visibility manager. This branch only triggers it and
                                        // confirms.
                                        renderer.getVisibilityManager().viewCurrent();
                                        if (client.field_1724 != null) {
                                            client.field_1724.method_7353(
                                                class_2561.method_43470("§a[ArdaRegions] Showing current region§r"),
                                                false
                                            );
                                        }
                                    }
                                } else {
                                    if (client.field_1724 != null) {
                                        client.field_1724.method_7353(
                                            class_2561.method_43470("§c[ArdaRegions] You don't have permission to use this command.§r"),
                                            false
                                        );
                                    }
                                }
                            });
                        });

                        return 1;
                    }))
                .then(ClientCommandManager.literal("view")
                    .executes(context -> {
                        // Show help text when just /ardaregions view is entered
                        if (context.getSource().getPlayer() != null) {
                            // The bare view literal only prints usage and returns 1 without
                            // contacting the server. The actual display needs the regionId
                            // argument below.
                            context.getSource().getPlayer().method_7353(
                                class_2561.method_43470("§6=== ArdaRegions View Commands ===§r"),
                                false
                            );
                            context.getSource().getPlayer().method_7353(
                                class_2561.method_43470("§e/ardaregions viewcurrent§r - Show the current region you're in"),
                                false
                            );
                            context.getSource().getPlayer().method_7353(
                                class_2561.method_43470("§e/ardaregions view <regionId>§r - Show a specific region by ID"),
                                false
                            );
                            context.getSource().getPlayer().method_7353(
                                class_2561.method_43470("§7Tip: Use §e/ardaregions viewall§r to see all regions§r"),
                                false
                            );
                        }
                        return 1;
                    })
                    .then(ClientCommandManager.argument("regionId", StringArgumentType.string())
                        .suggests(suggestRegionIds())
                        .executes(context -> {
                            // regionId is read here, outside the callbacks, and captured by the
                            // lambdas. The value checked later is therefore the one typed, even
                            // though the callback runs afterwards.
                            String regionId = StringArgumentType.getString(context, "regionId");
                            class_310 client = context.getSource().getClient();

                            // The id is not validated before the connection and permission checks.
                            // An unknown id still costs a permission round trip before "Region not
                            // found" is shown.
                            if (!ClientPlayNetworking.canSend(RegionPackets.REQUEST_PERMISSION_CHECK)) {
                                if (client.field_1724 != null) {
                                    client.field_1724.method_7353(
                                        class_2561.method_43470("§c[ArdaRegions] Error: Not connected to server!§r"),
                                        false
                                    );
                                }
                                return 0;
                            }

                            ClientNetworkHandler.checkPermission("ardaregions.admin", allowed -> {
                                client.execute(() -> {
                                    if (allowed) {
                                        RegionWorldRenderer renderer = ArdaRegionsClient.getRegionWorldRenderer();
                                        if (renderer != null) {
                                            // Check if region exists before showing
                                            if (ArdaRegionsClient.getRegionManager().getRegionsMap().containsKey(regionId)) {
                                                // Reached only when the typed id equals a key
                                                // exactly, since containsKey is case-sensitive.
                                                // Suggestions match case-insensitively, so picking
                                                // the suggestion "Gondor" after typing "gon" works,
                                                // but typing "gondor" by hand reports it as not
                                                // found.
                                                renderer.getVisibilityManager().viewRegion(regionId);
                                                if (client.field_1724 != null) {
                                                    client.field_1724.method_7353(
                                                        class_2561.method_43470("§a[ArdaRegions] Showing region: " + regionId + "§r"),
                                                        false
                                                    );
                                                }
                                            } else {
                                                if (client.field_1724 != null) {
                                                    client.field_1724.method_7353(
                                                        class_2561.method_43470("§c[ArdaRegions] Region not found: " + regionId + "§r"),
                                                        false
                                                    );
                                                }
                                            }
                                        }
                                    } else {
                                        if (client.field_1724 != null) {
                                            client.field_1724.method_7353(
                                                class_2561.method_43470("§c[ArdaRegions] You don't have permission to use this command.§r"),
                                                false
                                            );
                                        }
                                    }
                                });
                            });

                            return 1;
                        }))));
        } catch (Exception e) {
            // Only the exception message is printed, with no stack trace. A null message prints as
            // "null".
            System.err.println("[ArdaRegions Client] ERROR registering /ardaregions commands: " + e.getMessage());
        }
    }

    /**
     * Provides suggestions for region IDs when typing the view command.
     * The suggestions appear as you type, showing matching region IDs.
     */
    private static SuggestionProvider<FabricClientCommandSource> suggestRegionIds() {
        // Runs on every keystroke in the regionId argument. builder.getRemaining() is the text
        // typed so far for that argument, lowercased so the prefix match ignores case.
        return (context, builder) -> {
            try {
                ClientRegionManager regionManager = ArdaRegionsClient.getRegionManager();
                // With no region manager there are no suggestions, and the empty builder still
                // yields a completed future.
                if (regionManager != null) {
                    Map<String, Region> regionsMap = regionManager.getRegionsMap();
                    String input = builder.getRemaining().toLowerCase();

                    // Suggest all matching region IDs
                    for (String regionId : regionsMap.keySet()) {
                        // Example: typed "Mor" becomes "mor", which matches the keys "Mordor" and
                        // "moria" but not "Rohan". An empty input matches every id, and the ids
                        // appear in the map's key iteration order.
                        if (regionId.toLowerCase().startsWith(input)) {
                            builder.suggest(regionId);
                        }
                    }
                }
            } catch (Exception e) {
                // If iteration throws partway through, any ids already passed to builder.suggest
                // are kept and are still returned below.
                System.err.println("[ArdaRegions] Error suggesting region IDs: " + e.getMessage());
            }
            // buildFuture returns an already completed future, so suggestions are computed
            // synchronously on the calling thread.
            return builder.buildFuture();
        };
    }


    // Opens the map screen once permission was granted and the chat screen is closed
    public static void tick(class_310 client) {
        // Opens only when the flag is set and the current screen is either absent or not a
        // class_408. While such a screen is showing, the flag stays true and the check repeats on
        // later ticks.
        if (pendingScreenOpen && (client.field_1755 == null || !(client.field_1755 instanceof class_408))) {
            // Cleared before the asynchronous tile check. Later ticks therefore cannot start a
            // second check or open a second screen for the same request.
            pendingScreenOpen = false;

            // The hasTiles answer is ignored, so the screen opens after the check replies whatever
            // it says. If the check never calls back, the screen never opens.
            ClientNetworkHandler.checkTileAvailability(hasTiles -> {
                client.execute(() -> {
                    // Open the map screen regardless of tile availability
                    try {
                        // A new RegionMapScreen is built on each open and passed to
                        // client.method_1507. Any exception from the constructor or that call is
                        // caught and printed, so the per-tick caller keeps running.
                        client.method_1507(new RegionMapScreen());
                    } catch (Exception e) {
                        System.err.println("[ArdaRegions Client] Error opening map screen: " + e.getMessage());
                    }
                });
            });
        }
    }


}
