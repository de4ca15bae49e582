/*
 * Holds the channel identifiers for the region system as shared constants, each built from MOD_ID
 * and a fixed path, so that sending and receiving code refer to the same values.
 */
package mc.ardacraft.ardaregions.network;

import net.minecraft.class_2960;

/**
 * All packet definitions for region system
 */
public class RegionPackets {
    /**
     * Namespace used by every identifier below; changing it changes all of them at once.
     */
    public static final String MOD_ID = "arda-regions";

    // Sync packets
    public static final class_2960 REGION_DATA_SYNC = new class_2960(MOD_ID, "region_data_sync");
    public static final class_2960 DISCOVERY_NOTIFICATION = new class_2960(MOD_ID, "discovery_notification");
    public static final class_2960 DISCOVERY_UPDATE = new class_2960(MOD_ID, "discovery_update");
    
    // Region action packets
    public static final class_2960 CREATE_REGION = new class_2960(MOD_ID, "create_region");
    public static final class_2960 UPDATE_REGION = new class_2960(MOD_ID, "update_region");
    public static final class_2960 DELETE_REGION = new class_2960(MOD_ID, "delete_region");
    
    // Tile system packets
    public static final class_2960 REQUEST_TILES = new class_2960(MOD_ID, "request_tiles");
    public static final class_2960 TILE_DATA = new class_2960(MOD_ID, "tile_data");
    public static final class_2960 REQUEST_PROCESS_TILES = new class_2960(MOD_ID, "request_process_tiles");

    // Tile availability check
    public static final class_2960 CHECK_TILE_AVAILABILITY = new class_2960(MOD_ID, "check_tile_availability");
    public static final class_2960 TILE_AVAILABILITY = new class_2960(MOD_ID, "tile_availability");

    // Map layers configuration
    public static final class_2960 MAP_LAYERS_CONFIG = new class_2960(MOD_ID, "map_layers_config");

    // Editor view context (database/world being viewed)
    public static final class_2960 UPDATE_EDITOR_VIEW_CONTEXT = new class_2960(MOD_ID, "update_editor_view_context");

    // Editor view options
    public static final class_2960 REQUEST_EDITOR_VIEW_OPTIONS = new class_2960(MOD_ID, "request_editor_view_options");
    public static final class_2960 EDITOR_VIEW_OPTIONS = new class_2960(MOD_ID, "editor_view_options");

    // Progress reset request
    public static final class_2960 REQUEST_RESET_PROGRESS = new class_2960(MOD_ID, "request_reset_progress");

    // Permission check
    public static final class_2960 REQUEST_PERMISSION_CHECK = new class_2960(MOD_ID, "request_permission_check");
    public static final class_2960 PERMISSION_CHECK_RESPONSE = new class_2960(MOD_ID, "permission_check_response");

    // Region database management packets
    public static final class_2960 CREATE_REGION_DATABASE = new class_2960(MOD_ID, "create_region_database");
    public static final class_2960 DELETE_REGION_DATABASE = new class_2960(MOD_ID, "delete_region_database");
    public static final class_2960 GAMEPLAY_REGIONS_SYNC = new class_2960(MOD_ID, "gameplay_regions_sync");

    // Map UI feedback packets
    public static final class_2960 MAP_UI_FEEDBACK = new class_2960(MOD_ID, "map_ui_feedback");
}
