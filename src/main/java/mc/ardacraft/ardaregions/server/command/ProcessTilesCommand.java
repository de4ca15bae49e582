/*
 * Registers the /ardaregions command tree with the command dispatcher and runs its server-side
 * actions. The bare command prints a help list whose admin section depends on
 * PermissionHelper.isAdmin. The panel, viewall, viewnone, viewcurrent and view <regionId> nodes
 * only reply with a client-only notice, resetprogress forwards to ResetProgressCommand, and
 * processbluemaptiles hands off to executeProcessTiles. That method checks ServerTileManager for a
 * BlueMap path, runs BulkTileProcessor on a CompletableFuture worker, and posts its results back
 * through method_9211().execute. suggestRegionIds feeds tab completion from the region ids held by
 * ServerRegionManager.
 */
package mc.ardacraft.ardaregions.server.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import mc.ardacraft.ardaregions.ArdaRegions;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.server.ServerRegionManager;
import mc.ardacraft.ardaregions.server.permission.PermissionHelper;
import mc.ardacraft.ardaregions.server.tile.BulkTileProcessor;
import mc.ardacraft.ardaregions.server.tile.ServerTileManager;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

/**
 * Server-side command for BlueMap tile processing and other server commands
 */
public class ProcessTilesCommand {

    /**
     * Register all ArdaRegions server commands
     */
    public static void register() {       
        // The callback runs each time commands are registered, and the tree below is added to the
        // dispatcher it receives.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Registration is skipped unless field_25423 or field_25422 on the environment is
            // true, so in any other environment no /ardaregions node exists at all.
            if (!environment.field_25423 && !environment.field_25422) {
                return;
            }
            
            // Register the /ardaregions command tree
            try {
                // All subcommands hang off this one literal node. An exception while building or
                // registering it is caught below, and the tree is then not added for this
                // callback.
                dispatcher.register(class_2170.method_9247("ardaregions")
                    .executes(context -> {
                        class_2168 source = context.getSource();
                        // The admin check runs once per call and decides whether the second block
                        // of help lines is shown. It mirrors the requires filters on the admin
                        // subcommands below, so the list matches what the caller can run.
                        boolean isAdmin = PermissionHelper.isAdmin(source);
                        
                        source.method_9226(() -> class_2561.method_43470("§6======== ArdaRegions Commands ========§r"), false);
                        // The empty text lines act as spacers in the help output.
                        source.method_9226(() -> class_2561.method_43470(""), false);
                        
                        // Show basic commands available to all
                        source.method_9226(() -> class_2561.method_43470("  §7• §e/ardaregions resetprogress§r"), false);
                        source.method_9226(() -> class_2561.method_43470("    §7Reset your discovery progress§r"), false);
                        
                        // Show admin-only commands
                        if (isAdmin) {
                            source.method_9226(() -> class_2561.method_43470(""), false);
                            source.method_9226(() -> class_2561.method_43470("  §7• §e/ardaregions panel§r"), false);
                            source.method_9226(() -> class_2561.method_43470("    §7Open the interactive regions map§r"), false);
                            source.method_9226(() -> class_2561.method_43470("  §7• §e/ardaregions viewcurrent§r"), false);
                            source.method_9226(() -> class_2561.method_43470("    §7Show your current region in 3D§r"), false);
                            source.method_9226(() -> class_2561.method_43470("  §7• §e/ardaregions viewall§r"), false);
                            source.method_9226(() -> class_2561.method_43470("    §7Show all regions in 3D§r"), false);
                            source.method_9226(() -> class_2561.method_43470("  §7• §e/ardaregions viewnone§r"), false);
                            source.method_9226(() -> class_2561.method_43470("    §7Hide all region visualisations§r"), false);
                            source.method_9226(() -> class_2561.method_43470("  §7• §e/ardaregions view <id>§r"), false);
                            source.method_9226(() -> class_2561.method_43470("    §7Show a specific region by ID§r"), false);
                            source.method_9226(() -> class_2561.method_43470("  §7• §e/ardaregions processbluemaptiles§r"), false);
                            source.method_9226(() -> class_2561.method_43470("    §7Process BlueMap output into map tiles§r"), false);
                            source.method_9226(() -> class_2561.method_43470("  §7• §e/ardaregions resetprogress <player>§r"), false);
                            source.method_9226(() -> class_2561.method_43470("    §7Reset a player's discovery progress§r"), false);
                        }
                        
                        // The help output has no failure path, so it always returns 1 for success.
                        return 1;
                    })
                    // Panel command (client-only - show message on server)
                    .then(class_2170.method_9247("panel")
                        .requires(source -> PermissionHelper.isAdmin(source))
                        .executes(context -> {
                            // This is a client-only command, should not be executed on server
                            context.getSource().method_9226(() -> class_2561.method_43470("§7[ArdaRegions] This command is client-only. Use it from the client.§r"), false);
                            // On this side the node only sends the notice and reports success; no
                            // server state changes.
                            return 1;
                        }))
                    // Process bluemap tiles command (server-only)
                    .then(class_2170.method_9247("processbluemaptiles")
                        .requires(PermissionHelper::isAdmin)
                        .executes(context -> executeProcessTiles(context.getSource())))
                    // View all regions command (client-only - show message on server)
                    .then(class_2170.method_9247("viewall")
                        .requires(source -> PermissionHelper.isAdmin(source))
                        .executes(context -> {
                            // This is a client-only command, should not be executed on server
                            context.getSource().method_9226(() -> class_2561.method_43470("§7[ArdaRegions] This command is client-only. Use it from the client.§r"), false);
                            return 1;
                        }))
                    // Reset own progress
                    .then(class_2170.method_9247("resetprogress")
                        .executes(context -> ResetProgressCommand.executeResetSelf(context.getSource()))
                        // Reset other's progress
                        .then(class_2170.method_9244("player", StringArgumentType.string())
                            .requires(PermissionHelper::isAdmin)
                            .executes(context -> {
                                // The player argument is a Brigadier quotable string, so names
                                // containing spaces must be quoted. The admin requirement applies
                                // only to this child node, so the bare resetprogress stays open to
                                // everyone.
                                String playerName = StringArgumentType.getString(context, "player");
                                // executeResetOther repeats the admin check itself, so it rejects
                                // non-admins even when called from another path.
                                return ResetProgressCommand.executeResetOther(context.getSource(), playerName);
                            })))
                    // View none command (client-only - show message on server)
                    .then(class_2170.method_9247("viewnone")
                        .requires(source -> PermissionHelper.isAdmin(source))
                        .executes(context -> {
                            // This is a client-only command, should not be executed on server
                            context.getSource().method_9226(() -> class_2561.method_43470("§7[ArdaRegions] This command is client-only. Use it from the client.§r"), false);
                            return 1;
                        }))
                    // View current region command (client-only - show message on server)
                    .then(class_2170.method_9247("viewcurrent")
                        .requires(source -> PermissionHelper.isAdmin(source))
                        .executes(context -> {
                            // This is a client-only command, should not be executed on server
                            context.getSource().method_9226(() -> class_2561.method_43470("§7[ArdaRegions] This command is client-only. Use it from the client.§r"), false);
                            return 1;
                        }))
                    // Add region viewing commands
                    .then(class_2170.method_9247("view")
                        .requires(source -> PermissionHelper.isAdmin(source))
                        .executes(context -> {
                            // Show help for view commands
                            context.getSource().method_9226(() -> class_2561.method_43470("§6=== ArdaRegions View Commands ===§r"), false);
                            // This help branch runs when view is typed without an id; once an id
                            // is given, the regionId child below handles the command instead.
                            context.getSource().method_9226(() -> class_2561.method_43470("§e/ardaregions viewcurrent§r - Show the current region you're in"), false);
                            context.getSource().method_9226(() -> class_2561.method_43470("§e/ardaregions view <regionId>§r - Show a specific region by ID"), false);
                            context.getSource().method_9226(() -> class_2561.method_43470("§7Tip: Use §e/ardaregions viewall§r to see all regions§r"), false);
                            return 1;
                        })
                        .then(class_2170.method_9244("regionId", StringArgumentType.string())
                            .suggests(suggestRegionIds())
                            .executes(context -> {
                                StringArgumentType.getString(context, "regionId");
                                // This is a client-only command, should not be executed on server
                                context.getSource().method_9226(() -> class_2561.method_43470("§7[ArdaRegions] This command is client-only. Use it from the client.§r"), false);
                                return 1;
                            })))
            );

        } catch (Exception e) {
            // Only the exception message goes to standard error, and this callback ends without
            // the tree being registered.
            System.err.println("[ArdaRegions Server] ERROR registering commands: " + e.getMessage());
        }
        });
    }

    /**
     * Execute tile processing asynchronously
     * 
     * @param source Command source
     * @return Command result
     */
    private static int executeProcessTiles(class_2168 source) {
        // The outer try covers only the synchronous setup. Exceptions inside the async task are
        // handled by that task's own catch, because by then this method has already returned 1.
        try {
            source.method_9226(() -> 
                class_2561.method_43470("Starting tile processing... This may take a while."), 
                false
            );
            
            // Get BlueMap path from ServerTileManager
            ServerTileManager tileManager = ServerTileManager.getInstance();
            // If getInstance yields null, the command reports failure with 0 and no processing
            // starts.
            if (tileManager == null) {
                source.method_9226(() -> 
                    class_2561.method_43470("§cError: ServerTileManager not initialised!§r"), 
                    false
                );
                return 0;
            }
            
            String bluemapPath = tileManager.getBluemapBasePath();
            // Both a null and an empty path count as unconfigured. The check happens before any
            // worker is started, so the caller gets the error immediately.
            if (bluemapPath == null || bluemapPath.isEmpty()) {
                source.method_9226(() -> 
                    class_2561.method_43470("§cError: BlueMap path not configured!§r"), 
                    false
                );
                return 0;
            }
            
            // Set output directory (relative to the working directory)
            File outputDir = new File(System.getProperty("user.dir"), "ardaregions");
            
            // Run processing in a separate thread to avoid blocking the server
            CompletableFuture.runAsync(() -> {
                // runAsync with no executor runs this body on the common ForkJoin pool, so the
                // command returns without waiting. bluemapPath, outputDir, tileManager and source
                // are captured from the enclosing call.
                try {
                    // Send initial message from main thread
                    source.method_9211().execute(() -> {
                        // Each message from the worker is wrapped in method_9211().execute, so the
                        // sending happens on that executor rather than on the pool thread; the
                        // same pattern is repeated below.
                        source.method_9226(() -> 
                            class_2561.method_43470("Starting tile processing with maximum resources..."), 
                            false
                        );
                    });
                    
                    // A new processor is created for each run of the command and is shut down in
                    // the finally block below.
                    BulkTileProcessor processor = new BulkTileProcessor(bluemapPath, outputDir);
                    
                    // Run the processor
                    BulkTileProcessor.ProcessingStats stats;
                    try {
                        // If processAllTiles throws, shutdown still runs, the cache invalidation
                        // and stats messages are skipped, and the catch at the end reports the
                        // error.
                        stats = processor.processAllTiles();
                    } finally {
                        // Shutdown processor resources, also when processing throws
                        processor.shutdown();
                    }
                    // The processed-tiles cache is invalidated only after processAllTiles returns
                    // normally.
                    tileManager.invalidateProcessedTilesCache();
                    
                    // durationMs is divided by 1000.0 for display with two decimals; for example,
                    // 1500 tiles in 12000 ms prints as 1500 tiles in 12.00 seconds.
                    String message = String.format("§aTile processing complete!§r Processed §e%d§r tiles in §e%.2f§r seconds. Errors: §c%d§r", 
                        stats.tilesProcessed, stats.durationMs / 1000.0, stats.errors);
                    
                    // Send all messages from main thread
                    source.method_9211().execute(() -> {
                        source.method_9226(() -> class_2561.method_43470(message), false);
                        
                        // Show processing speed
                        if (stats.tilesProcessed > 0) {
                            // The tilesProcessed > 0 guard skips the rate line when nothing was
                            // processed. With 1500 tiles and 12000 ms, the rate is 1500 / 12.0 =
                            // 125.0 tiles per second.
                            double tilesPerSecond = stats.tilesProcessed / (stats.durationMs / 1000.0);
                            source.method_9226(() -> 
                                class_2561.method_43470(String.format("Processing speed: §e%.1f§r tiles/second", tilesPerSecond)), 
                                false
                            );
                        }
                    });
                    
                } catch (Exception e) {
                    // The text is built on the worker thread and only the sending moves to the
                    // executor. A null exception message appears as the word null through string
                    // concatenation.
                    String errorMsg = "§cError processing tiles: " + e.getMessage() + "§r";
                    source.method_9211().execute(() -> {
                        source.method_9226(() -> class_2561.method_43470(errorMsg), false);
                    });
                }
            });
            
            // 1 means the task was queued, not that processing succeeded; the outcome arrives
            // later as further messages to the source.
            return 1;
            
        } catch (Exception e) {
            // Only failures during setup reach this catch, such as an exception from getInstance
            // or getBluemapBasePath.
            source.method_9226(() -> 
                class_2561.method_43470("§cError: " + e.getMessage() + "§r"), 
                false
            );
            return 0;
        }
    }
    
    /**
     * Create a suggestion provider for region IDs
     */
    private static SuggestionProvider<class_2168> suggestRegionIds() {
        // The provider reads the region map on every completion request rather than caching a
        // list.
        return (context, builder) -> {
            try {
                ServerRegionManager regionManager = ArdaRegions.getRegionManager();
                if (regionManager != null) {
                    Map<String, Region> regionsMap = regionManager.getAllRegions();
                    
                    // Matching is a case-insensitive prefix test, but each suggestion keeps the
                    // id's own casing. For input "mo", an id "Mordor" is suggested and "Gondor" is
                    // not; empty input matches every id.
                    String input = builder.getRemaining().toLowerCase();
                    for (String regionId : regionsMap.keySet()) {
                        if (regionId.toLowerCase().startsWith(input)) {
                            builder.suggest(regionId);
                        }
                    }
                }
            } catch (Exception e) {
                // On error, the builder keeps whatever was suggested before the exception, and a
                // completed future is still returned below.
                System.err.println("[ArdaRegions] Error suggesting region IDs: " + e.getMessage());
            }
            return builder.buildFuture();
        };
    }
}
