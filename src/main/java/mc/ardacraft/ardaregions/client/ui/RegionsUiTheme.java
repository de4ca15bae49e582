package mc.ardacraft.ardaregions.client.ui;

import net.minecraft.class_332;

/**
 * Color and texture-offset constants shared by the regions GUI, plus small map chrome helpers.
 */
public final class RegionsUiTheme {

    // Form screen base
    public static final int SCREEN_BASE = 0xFF1C1B18;

    // Section panel (translucent dark)
    public static final int PANEL_BACKGROUND = 0xDC161412;
    public static final int SECTION_DIVIDER = 0xFF000000;

    public static final int SECTION_HEADER = 0xFFF2AC00;

    // Field values
    public static final int FIELD_TEXT = 0xFFECE8E0;

    public static final int LABEL_MUTED = 0xFFC4BAB0;

    public static final int FIELD_SUBLABEL = 0xFFB0A8A0;

    // Validation / warnings
    public static final int ERROR_TEXT = 0xFFFF6B6B;

    /** V offset in {@code widgets.png} for a hovered list row. */
    public static final int LIST_ROW_HOVER_V = 66;
    public static final int LIST_ROW_SELECTED_V = 86;
    public static final int LIST_ROW_NORMAL_V = 46;

    /** Dropdown head: idle vs hover (same family as list row hover). */
    public static final int BUTTON_HEAD_V_NORMAL = LIST_ROW_HOVER_V;
    public static final int BUTTON_HEAD_V_HOVER = LIST_ROW_SELECTED_V;

    /** Widget strip at top of map canvas. */
    public static final int MENU_BAR_FILL = 0xC8000000;
    public static final int MENU_BAR_EDGE = 0xFF000000;

    public static final int MENU_BAR_HEIGHT = 35;

    /** Translucent strip behind top-left map controls. */
    public static final int MAP_CONTROLS_STRIP = 0x78101014;

    /** Translucent dark backing under the map viewport. */
    public static final int MAP_VIEWPORT_FILL = 0x500C0C10;

    // Map frame
    public static final int MAP_FRAME_OUTER = 0xFF3D2918;
    public static final int MAP_FRAME_HIGHLIGHT = 0xFF6B5A45;
    public static final int MAP_FRAME_SHADOW = 0xFF1A1510;

    // Shared panel captions / emphasis edges
    public static final int PANEL_EDGE_GOLD = 0xFF6B5A45;

    // Coord HUD backdrop
    public static final int COORD_HUD_BACKGROUND = 0xDC101014;

    /** Popup panel — matches {@link #COORD_HUD_BACKGROUND} tone. */
    public static final int POPUP_PANEL = COORD_HUD_BACKGROUND;

    public static final int POPUP_BORDER = PANEL_EDGE_GOLD;

    public static final int SCROLLBAR_TRACK = 0x5A2A2624;
    public static final int SCROLLBAR_HANDLE = 0xCC907868;

    /** Background tint for a selected list row. */
    public static final int LIST_ROW_SELECTED_BG = 0x6648608A;
    /** Background tint for a hovered list row. */
    public static final int LIST_ROW_HOVER_BG = 0x38FFFFFF;
    /** Primary list label. */
    public static final int LIST_ROW_PRIMARY_TEXT = 0xFFE4DED4;
    /** Secondary list line. */
    public static final int LIST_ROW_CHILD_TEXT = 0xFFC8BFB4;

    /** Tooltip backdrop. */
    public static final int TOOLTIP_BACKGROUND = 0xE0161412;

    public static final int TOOLTIP_TEXT = 0xFFECE8E0;

    /** Overlay drawn over a themed input while disabled. */
    public static final int INPUT_FIELD_BACKDROP = 0xFF101014;

    /** Halo behind the player marker. */
    public static final int PLAYER_MARKER_HALO = 0xFFE8E4DC;

    public static final int PLAYER_MARKER_CORE = 0xFFFF4444;

    /** 2px seam drawn just left of the map quad. */
    public static void drawMapSeamLeftOfMap(class_332 context, int seamX, int top, int bottom) {
        // The seam spans the two pixels left of seamX, so it needs seamX of at least 2: one black
        // column then one highlight column.
        if (seamX < 2) {
            return;
        }
        context.method_25294(seamX - 2, top, seamX - 1, bottom, 0xFF000000);
        context.method_25294(seamX - 1, top, seamX, bottom, MAP_FRAME_HIGHLIGHT);
    }

    /**
     * Translucent strip at the top of the map, behind the map controls.
     */
    public static void drawMapTopChrome(class_332 context,
            int mapX, int mapY, int mapWidth, int tintH) {
        // Empty or negative sizes draw nothing.
        if (tintH <= 0 || mapWidth <= 0) {
            return;
        }
        context.method_25294(mapX, mapY, mapX + mapWidth, mapY + tintH, MAP_CONTROLS_STRIP);
    }

    private RegionsUiTheme() {
    }
}
