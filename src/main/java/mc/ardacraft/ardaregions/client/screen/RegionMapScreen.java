package mc.ardacraft.ardaregions.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.ClientRegionManager;
import mc.ardacraft.ardaregions.client.cache.ClientTileCache;
import mc.ardacraft.ardaregions.client.network.ClientNetworkHandler;
import mc.ardacraft.ardaregions.client.network.ClientRegionNetworking;
import mc.ardacraft.ardaregions.client.screen.editor.PolygonEditor;
import mc.ardacraft.ardaregions.client.screen.input.MapInputHandler;
import mc.ardacraft.ardaregions.client.screen.renderer.MapImageLayerRenderer;
import mc.ardacraft.ardaregions.client.screen.renderer.MapRenderer;
import mc.ardacraft.ardaregions.client.screen.renderer.PolygonRenderer;
import mc.ardacraft.ardaregions.client.screen.tile.TileRequestManager;
import mc.ardacraft.ardaregions.client.screen.util.MapCoordinateUtils;
import mc.ardacraft.ardaregions.client.screen.widget.RegionDetailsPanel;
import mc.ardacraft.ardaregions.client.screen.widget.RegionListWidget;
import mc.ardacraft.ardaregions.client.screen.widget.RegionSnapSelectionWidget;
import mc.ardacraft.ardaregions.client.screen.widget.StyledStringDropdown;
import mc.ardacraft.ardaregions.client.ui.RegionsUiTheme;
import mc.ardacraft.ardaregions.config.MapImageLayer;
import mc.ardacraft.ardaregions.config.MapLayersConfig;
import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.network.MapUiFeedbackPayload;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Main map screen for viewing and editing region polygons.
 * Integrates BlueMap tile rendering with polygon overlay controls.
 */
public class RegionMapScreen extends class_437 {
    /**
     * Set by the server. Until {@code true}, the BlueMap basemap is not offered; custom image basemaps still work.
     */
    private static boolean serverTilesReady = false;

    /**
     * True when the server signals that image layers may be used.
     */
    private static boolean serverImageLayersAvailable = false;

    /** Server-reported image layer count. */
    private static int serverImageLayerCount = 0;

    /** Left margin for region list panel (at GUI scale 3, rescaled for the current GUI scale) */
    private static final int LEFT_MARGIN = 150;
    /** Right margin for region details panel (at GUI scale 3, rescaled for the current GUI scale) */
    private static final int RIGHT_MARGIN = 250;
    /** Ticks without any BlueMap texture after a request before tiles are treated as unavailable */
    private static final int TILES_TIMEOUT_TICKS = 60;

    public static void setServerMapCapabilities(boolean tilesReady, boolean imageLayersAvailable, int imageLayerCount) {
        serverTilesReady = tilesReady;
        serverImageLayersAvailable = imageLayersAvailable;
        serverImageLayerCount = imageLayerCount;
    }

    /** Called after the server pushes a new map layer list. */
    public static void onServerLayersUpdated() {
        if (currentInstance != null) {
            currentInstance.reloadLayersFromDisk();
        }
    }

    /**
     * Called when the server sends updated editor world / database choices.
     */
    public static void onEditorViewOptionsUpdated() {
        if (currentInstance != null) {
            currentInstance.refreshEditorViewDropdowns();
            currentInstance.refreshUI();
        }
    }

    /** Factor that maps sizes designed for GUI scale 3 to the current GUI scale. */
    private double getScaleAdjustment() {
        double actualScale = field_22787.method_22683().method_4495();
        // At GUI scale 3 this is 1.0; at scale 2 it is 1.5 and at scale 6 it is 0.5, so sizes stay
        // the same in physical pixels.
        return 3.0 / actualScale;
    }

    private int scaleToSize3(int value) {
        // Truncates toward zero. Callers that need a nonzero gap wrap the result in Math.max.
        return (int) (value * getScaleAdjustment());
    }

    /**
     * Side panel margins, shrunk proportionally when they would leave the map narrower than its minimum width.
     */
    private int[] computeClampedHorizontalMargins() {
        int rawL = scaleToSize3(LEFT_MARGIN);
        int rawR = scaleToSize3(RIGHT_MARGIN);
        // The minimum map width is the larger of a scaled 180 px and 42% of the screen width,
        // capped at the screen width on the next line.
        int minMap = Math.max(scaleToSize3(180), (int) Math.floor(field_22789 * 0.42));
        minMap = Math.min(minMap, Math.max(0, field_22789));
        int maxMarginSum = Math.max(0, field_22789 - minMap);
        int sum = rawL + rawR;
        // Shrinks both margins by the same ratio so the map keeps at least minMap pixels. For
        // example, width 600 with raw margins 150+250 gives minMap 252 and maxMarginSum 348; 400 >
        // 348, so left = round(150*348/400) = 131 and right = 217. When maxMarginSum is 0 the raw
        // margins are returned unchanged, which avoids giving both panels zero width.
        if (sum > maxMarginSum && maxMarginSum != 0) {
            int left = (int) Math.round(rawL * ((double) maxMarginSum / sum));
            int right = maxMarginSum - left;
            return new int[]{left, right};
        }
        return new int[]{rawL, rawR};
    }

    public int getLeftMargin() {
        return computeClampedHorizontalMargins()[0];
    }

    public int getRightMargin() {
        return computeClampedHorizontalMargins()[1];
    }

    public void applyScreenKeyboardFocus(class_364 element) {
        method_25395(element);
    }

    public boolean isSearchFieldKeyboardFocused() {
        return regionListWidget != null && method_25399() == regionListWidget.getSearchField();
    }

    public int getTicksSinceInit() {
        return ticksSinceInit;
    }

    private final ClientTileCache tileCache;
    /** Center X position in world coordinates */
    private double centerX = 0;
    /** Center Z position in world coordinates */
    private double centerZ = 0;
    /** 
     * Continuous zoom level; {@link #currentZoomLevel} and {@link #zoomScale} are derived from it.
     */
    private double continuousZoom = MapCoordinateUtils.ZoomLevel.getMaxZoom();
    /** Last continuous zoom reported by the input handler. */
    private double lastComputedContinuousZoom = Double.NaN;
    /** Current zoom level - computed from continuousZoom */
    private int currentZoomLevel = 3; // Default to 3 (max zoom)
    /** Scale factor for current zoom level */
    private double zoomScale = 0.2;
    
    // Region list and details panels
    /** Currently selected region ID (null if none) */
    private String selectedRegionId = null;
    /** Last synced region ID to avoid unnecessary updates */
    private String lastSelectedRegionId = null;
    
    // Coordinate display
    /** Cursor position in world coordinates */
    private double mouseWorldX = 0;
    private double mouseWorldZ = 0;
    
    // UI Widgets
    private RegionListWidget regionListWidget;
    private RegionDetailsPanel regionDetailsPanel;
    /** Modal popup for region selection when multiple regions at snap/insertion point */
    private RegionSnapSelectionWidget regionSnapSelectionWidget;
    /** Map layer selector (custom dropdown list). */
    private StyledStringDropdown mapLayerDropdown;

    private StyledStringDropdown editorWorldDropdown;
    private StyledStringDropdown editorDbDropdown;
    private class_4185 editorDbCreateButton;
    private class_4185 editorDbDeleteButton;
    /** Static reference to current instance for refreshing UI after server sync */
    private static RegionMapScreen currentInstance = null;

    /** How long the map banner (see {@link #showMapBanner}) stays visible. */
    private static final int MAP_BANNER_DURATION_TICKS = 40;

    /** Above map seam / world text. */
    private static final float MAP_BANNER_Z_OFFSET = 4000f;

    /** Above polygons; for the seam-left strip and overlays. */
    private static final float MAP_RIGHT_SEAM_Z_OFFSET = 3000f;
    private static String mapBannerText = "";
    private static int mapBannerTicksRemaining = 0;

    // Extracted components
    private MapRenderer mapRenderer;
    private PolygonRenderer polygonRenderer;
    private MapInputHandler inputHandler;
    private PolygonEditor polygonEditor;
    private TileRequestManager tileRequestManager;
    private MapLayersConfig mapLayersConfig;
    private MapImageLayerRenderer mapImageLayerRenderer;

    /** Cycle index: BlueMap (if tiles ready), image layers… (top of layer list), then "None" as the final entry. */
    private enum BasemapSlotType {
        BLUEMAP,
        IMAGE,
        NONE
    }

    /** One row in the basemap cycler (built once per reload). */
    private static final class BasemapSlot {
        final BasemapSlotType type;
        /** Index into {@link MapLayersConfig#getLayers()} when {@link #type} is {@link BasemapSlotType#IMAGE}; otherwise -1. */
        final int imageLayerIndex;

        BasemapSlot(BasemapSlotType type, int imageLayerIndex) {
            this.type = type;
            this.imageLayerIndex = imageLayerIndex;
        }
    }

    private final List<BasemapSlot> basemapSlots = new ArrayList<>();
    private int basemapSlotIndex = 0;

    /** Ticks since screen initialization (for retry logic and timeout detection) */
    private int ticksSinceInit = 0;
    
    /** Whether tiles are available from the server */
    private static boolean tilesAvailable = false;
    
    /** Last tick when BlueMap tiles were requested */
    private int lastRequestTick = -1; // -1 means no request in progress
    
    /** Whether warning has been shown (to prevent showing it every frame) */
    private boolean hasShownWarning = false;
    
    /** Debug flag to track zoom state */
    private int lastLoggedZoomLevel = -1;
    private double lastLoggedZoomScale = -1.0;
    private double lastLoggedPixelsPerBlock = -1.0;

    /**
     * Set tiles availability (called from network handler)
     */
    public static void setTilesAvailable(boolean available) {
        tilesAvailable = available;
    }
    
    /**
     * Check if tiles are available
     */
    public static boolean hasTilesAvailable() {
        return tilesAvailable;
    }

    /** Rebuilds the basemap cycle from the current layers config. */
    private void rebuildBasemapSlots() {
        basemapSlots.clear();
        // Order matters for pickInitialBasemapSlotIndex and the dropdown rows: BlueMap comes first
        // if the server allows it, then the image layers in config order, and None is always last.
        // The list is therefore never empty after a rebuild.
        if (serverTilesReady) {
            basemapSlots.add(new BasemapSlot(BasemapSlotType.BLUEMAP, -1));
        }
        for (int i = 0; i < mapLayersConfig.getLayers().size(); i++) {
            basemapSlots.add(new BasemapSlot(BasemapSlotType.IMAGE, i));
        }
        basemapSlots.add(new BasemapSlot(BasemapSlotType.NONE, -1));
    }

    /**
     * First image layer in list order (top of the drawn stack), else BlueMap when tiles are ready.
     */
    private int pickInitialBasemapSlotIndex() {
        if (basemapSlots.isEmpty()) {
            return 0;
        }
        // Image layers are preferred over BlueMap as the starting basemap.
        for (int i = 0; i < basemapSlots.size(); i++) {
            if (basemapSlots.get(i).type == BasemapSlotType.IMAGE) {
                return i;
            }
        }
        for (int i = 0; i < basemapSlots.size(); i++) {
            // serverTilesReady is checked again because this flag can change after the slots were
            // built.
            if (basemapSlots.get(i).type == BasemapSlotType.BLUEMAP && serverTilesReady) {
                return i;
            }
        }
        // If there is neither an image layer nor BlueMap, slot 0 is None.
        return 0;
    }

    private void applyBasemapSlotSelection() {
        if (basemapSlots.isEmpty()) {
            lastRequestTick = -1;
            return;
        }
        // floorMod keeps the index in range after the slot list shrinks, and also when the index
        // is negative.
        basemapSlotIndex = Math.floorMod(basemapSlotIndex, basemapSlots.size());
        BasemapSlot slot = basemapSlots.get(basemapSlotIndex);
        if (slot.type == BasemapSlotType.BLUEMAP) {
            // Starting the timeout clock here means the tick handler measures the wait from the
            // moment BlueMap was selected, not from when the screen opened.
            lastRequestTick = ticksSinceInit;
        } else {
            // -1 turns off the tile timeout check in tick while an image layer or None is the
            // basemap.
            lastRequestTick = -1;
        }
        if (mapImageLayerRenderer != null) {
            // The renderer reads the active layer through the config supplier, so its texture must
            // be reloaded after any change of slot or config.
            mapImageLayerRenderer.reloadTexture();
        }
    }

    private boolean isBlueMapBasemap() {
        if (basemapSlots.isEmpty() || basemapSlotIndex < 0 || basemapSlotIndex >= basemapSlots.size()) {
            return false;
        }
        return basemapSlots.get(basemapSlotIndex).type == BasemapSlotType.BLUEMAP;
    }

    /**
     * Single selected index for the map loader, or {@code -1} when BlueMap or no layer is active.
     * {@link MapImageLayerRenderer} uses this index only, so it cannot draw anything other than the slot shown in the UI.
     */
    private int activeImageLayerIndexForRender() {
        if (basemapSlots.isEmpty() || basemapSlotIndex < 0 || basemapSlotIndex >= basemapSlots.size()) {
            return -1;
        }
        BasemapSlot slot = basemapSlots.get(basemapSlotIndex);
        return slot.type == BasemapSlotType.IMAGE ? slot.imageLayerIndex : -1;
    }

    private String basemapSlotLabelAt(int index) {
        if (basemapSlots.isEmpty() || index < 0 || index >= basemapSlots.size()) {
            return "—";
        }
        BasemapSlot slot = basemapSlots.get(index);
        return switch (slot.type) {
            case BLUEMAP -> "BlueMap";
            case NONE -> "None";
            case IMAGE -> {
                MapImageLayer layer = mapLayersConfig.getLayer(slot.imageLayerIndex);
                yield layer != null ? layer.getName() : "Layer " + slot.imageLayerIndex;
            }
        };
    }

    private String currentBasemapLabel() {
        return basemapSlotLabelAt(basemapSlotIndex);
    }

    /**
     * Rebuilds the map layer dropdown from the live slot list. Call after {@link #rebuildBasemapSlots()} and
     * when the selected slot changes.
     */
    private void refreshLayerDropdown() {
        if (mapLayerDropdown == null) {
            return;
        }
        // The slot list is normally never empty after a rebuild; this guards against the dropdown
        // being refreshed before the first rebuild.
        if (basemapSlots.isEmpty()) {
            rebuildBasemapSlots();
        }
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < basemapSlots.size(); i++) {
            labels.add(basemapSlotLabelAt(i));
        }
        mapLayerDropdown.setRowLabels(labels);
        // The dropdown must be refreshed whenever basemapSlotIndex changes, or the label will show
        // a different slot from the one being drawn.
        mapLayerDropdown.setSelectedIndex(basemapSlotIndex);
        mapLayerDropdown.setActive(!basemapSlots.isEmpty());
    }

    private void closeOtherMapDropdownsExcept(StyledStringDropdown except) {
        if (mapLayerDropdown != null && mapLayerDropdown != except) {
            mapLayerDropdown.close();
        }
        if (editorWorldDropdown != null && editorWorldDropdown != except) {
            editorWorldDropdown.close();
        }
        if (editorDbDropdown != null && editorDbDropdown != except) {
            editorDbDropdown.close();
        }
    }

    private static String shortWorldLabel(String worldId) {
        if (worldId == null || worldId.isBlank()) {
            return "—";
        }
        // Removes the vanilla namespace so labels stay short; other namespaces are shown in full.
        if (worldId.startsWith("minecraft:")) {
            return worldId.substring("minecraft:".length());
        }
        return worldId;
    }

    /**
     * Returns 0 when there is no match, so an unknown current value shows the first choice rather
     * than no selection.
     */
    private static int indexInChoiceList(List<String> choices, String current) {
        if (choices == null || choices.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < choices.size(); i++) {
            if (Objects.equals(choices.get(i), current)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Passes a click to the map overlay controls (after laying them out); returns true if one of them handled it.
     */
    private boolean mapOverlayControlsMouseClicked(double mouseX, double mouseY, int button, int mapX, int mapY, int mapWidth) {
        // Layout is applied before hit-testing so the bounds match the current screen size even if
        // no frame has been drawn since a resize.
        layoutMapOverlayControls(mapX, mapY, mapWidth);
        if (mapLayerDropdown != null && mapLayerDropdown.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (editorWorldDropdown != null && editorWorldDropdown.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (editorDbDropdown != null && editorDbDropdown.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (editorDbCreateButton != null && editorDbCreateButton.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        if (editorDbDeleteButton != null && editorDbDeleteButton.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        return false;
    }

    private boolean mapOverlayControlsMouseReleased(double mouseX, double mouseY, int button) {
        if (editorDbCreateButton != null && editorDbCreateButton.method_25405(mouseX, mouseY)
                && editorDbCreateButton.method_25406(mouseX, mouseY, button)) {
            return true;
        }
        if (editorDbDeleteButton != null && editorDbDeleteButton.method_25405(mouseX, mouseY)
                && editorDbDeleteButton.method_25406(mouseX, mouseY, button)) {
            return true;
        }
        return false;
    }

    /** Small left inset for the first row so it does not sit on the map’s outer edge. */
    private int mapOverlayInsetX(int mapX) {
        return mapX + 2;
    }

    /**
     * Top of the overlay control row: a small scaled gap below the top of the map, at least 2 pixels.
     */
    private int mapOverlayRowY(int mapY) {
        return mapY + Math.max(2, scaleToSize3(3));
    }

    /** Horizontal gap for Layer + editor buttons (scaled with GUI, small). */
    private int mapOverlayButtonGap() {
        return Math.max(3, scaleToSize3(4));
    }

    private int mapOverlayChromeHeight(int mapY) {
        int rowY = mapOverlayRowY(mapY);
        int padTop = Math.max(2, scaleToSize3(2));
        int padBottom = scaleToSize3(4);
        if (mapLayerDropdown == null) {
            // Fallback for the case before the dropdown exists: a scaled 24 px row plus padding.
            return padTop + scaleToSize3(24) + padBottom;
        }
        int bottom = mapLayerDropdown.getY() + mapLayerDropdown.getHeight();
        if (editorWorldDropdown != null) {
            bottom = Math.max(bottom, editorWorldDropdown.getY() + editorWorldDropdown.getHeight());
        }
        if (editorDbDropdown != null) {
            bottom = Math.max(bottom, editorDbDropdown.getY() + editorDbDropdown.getHeight());
        }
        if (editorDbCreateButton != null) {
            bottom = Math.max(bottom, editorDbCreateButton.method_46427() + editorDbCreateButton.method_25364());
        }
        if (editorDbDeleteButton != null) {
            bottom = Math.max(bottom, editorDbDeleteButton.method_46427() + editorDbDeleteButton.method_25364());
        }
        // Height runs from the top padding above the row to the lowest control bottom plus bottom
        // padding, so it grows when the editor controls wrap to a second row.
        return bottom - (rowY - padTop) + padBottom;
    }

    /**
     * World / DB dropdowns and their +/- buttons sit to the right of the Layer control in one row.
     * They wrap to a row below only when the full strip does not fit.
     */
    private void layoutMapOverlayControls(int mapX, int mapY, int mapWidth) {
        if (mapLayerDropdown == null) {
            return;
        }
        int rowY = mapOverlayRowY(mapY);
        int gap = mapOverlayButtonGap();
        int inset = mapOverlayInsetX(mapX);
        int rightBound = mapX + mapWidth - 2;

        mapLayerDropdown.setX(inset);
        mapLayerDropdown.setY(rowY);

        // The editor controls are laid out only once all four exist. Before that, only the Layer
        // dropdown is positioned.
        if (editorWorldDropdown == null || editorDbDropdown == null || editorDbCreateButton == null
                || editorDbDeleteButton == null) {
            return;
        }

        int rowX = inset + mapLayerDropdown.getWidth() + gap;
        int worldW = editorWorldDropdown.getWidth();
        int dbW = editorDbDropdown.getWidth();
        int btn1 = editorDbCreateButton.method_25368();
        int btn2 = editorDbDeleteButton.method_25368();

        int oneRowEnd = rowX + worldW + gap + dbW + gap + btn1 + gap + btn2;
        // Checks whether every control, with the gaps between them, fits on the Layer row inside a
        // 2 px right margin.
        if (oneRowEnd <= rightBound) {
            editorWorldDropdown.setX(rowX);
            editorWorldDropdown.setY(rowY);
            rowX += worldW + gap;
            editorDbDropdown.setX(rowX);
            editorDbDropdown.setY(rowY);
            rowX += dbW + gap;
            editorDbCreateButton.method_46421(rowX);
            editorDbCreateButton.method_46419(rowY);
            rowX += btn1 + gap;
            editorDbDeleteButton.method_46421(rowX);
            editorDbDeleteButton.method_46419(rowY);
            return;
        }

        // The wrapped row starts at the left inset and sits one Layer-dropdown height plus a small
        // gap lower.
        int secondRowY = rowY + mapLayerDropdown.getHeight() + Math.max(2, scaleToSize3(2));
        rowX = inset;
        editorWorldDropdown.setX(rowX);
        editorWorldDropdown.setY(secondRowY);
        rowX += worldW + gap;
        editorDbDropdown.setX(rowX);
        editorDbDropdown.setY(secondRowY);
        rowX += dbW + gap;
        editorDbCreateButton.method_46421(rowX);
        editorDbCreateButton.method_46419(secondRowY);
        rowX += btn1 + gap;
        editorDbDeleteButton.method_46421(rowX);
        editorDbDeleteButton.method_46419(secondRowY);
    }

    /**
     * True if the pointer is over any map overlay control (Layer, world/DB, mini +/−) or its open dropdown.
     * Broader than {@link #mapOverlayControlsMouseClicked}: open menus can extend past the host button.
     */
    private boolean isPointerOverMapOverlayControls(double mouseX, double mouseY, int mapX, int mapY, int mapWidth) {
        if (mapLayerDropdown == null) {
            return false;
        }
        // Layout runs here as well because the scroll handler may call this before render has
        // positioned the controls.
        layoutMapOverlayControls(mapX, mapY, mapWidth);
        if (editorDbCreateButton != null && editorDbCreateButton.method_25405(mouseX, mouseY)) {
            return true;
        }
        if (editorDbDeleteButton != null && editorDbDeleteButton.method_25405(mouseX, mouseY)) {
            return true;
        }
        if (mapLayerDropdown.isMouseOverControlOrList(mouseX, mouseY)) {
            return true;
        }
        if (editorWorldDropdown != null && editorWorldDropdown.isMouseOverControlOrList(mouseX, mouseY)) {
            return true;
        }
        return editorDbDropdown != null && editorDbDropdown.isMouseOverControlOrList(mouseX, mouseY);
    }

    /**
     * Draws a scaled-down item icon centered on a narrow mini button.
     */
    private void drawDbMiniButtonIcon(class_332 context, class_4185 button, class_1799 stack) {
        float scale = 0.62f;
        float scaled = 16f * scale;
        // A 16 px item icon at scale 0.62 is about 9.9 px wide, so it is centered inside a button
        // of any width.
        float x = button.method_46426() + (button.method_25368() - scaled) / 2f;
        float y = button.method_46427() + (button.method_25364() - scaled) / 2f;
        context.method_51448().method_22903();
        // The z offset of 200 lifts the icon above the button face that was drawn just before it.
        context.method_51448().method_46416(x, y, 200.0F);
        context.method_51448().method_22905(scale, scale, 1.0F);
        context.method_51427(stack, 0, 0);
        context.method_51448().method_22909();
    }

    /**
     * Minecraft-style tooltip just under the button, centered on it (wider than the mini button).
     */
    private void renderDbChromeButtonTooltip(class_332 context, int mouseX, int mouseY, class_4185 button,
            class_2561 text) {
        if (!button.method_25405(mouseX, mouseY)) {
            return;
        }
        final int pad = 4;
        final int gapBelowButton = 3;
        String s = text.getString();
        int tw = field_22793.method_1727(s);
        int th = field_22793.field_2000;
        int boxW = tw + pad * 2;
        int boxH = th + pad * 2;
        int cx = button.method_46426() + button.method_25368() / 2;
        int x = cx - boxW / 2;
        int y = button.method_46427() + button.method_25364() + gapBelowButton;
        // Clamps the tooltip to stay at least 4 px inside every screen edge, which can move it off
        // center near the edges.
        x = Math.max(4, Math.min(x, this.field_22789 - boxW - 4));
        y = Math.max(4, Math.min(y, this.field_22790 - boxH - 4));
        context.method_51448().method_22903();
        // Z 3010 is just above the seam layer at 3000 and below the banner at 4000.
        context.method_51448().method_46416(0.0F, 0.0F, 3010.0F);
        context.method_25294(x, y, x + boxW, y + boxH, RegionsUiTheme.TOOLTIP_BACKGROUND);
        context.method_27535(field_22793, text, x + pad, y + pad, RegionsUiTheme.TOOLTIP_TEXT);
        context.method_51448().method_22909();
    }

    private void refreshEditorViewDropdowns() {
        ClientRegionManager mgr = ArdaRegionsClient.getRegionManager();
        List<String> worlds = mgr.getEditorWorldChoices();
        List<String> dbs = mgr.getEditorDatabaseChoices();
        if (editorWorldDropdown != null) {
            List<String> wl = new ArrayList<>();
            for (String w : worlds) {
                wl.add(shortWorldLabel(w));
            }
            editorWorldDropdown.setRowLabels(wl);
            editorWorldDropdown.setSelectedIndex(indexInChoiceList(worlds, mgr.getEditorViewWorld()));
            editorWorldDropdown.setActive(!worlds.isEmpty());
        }
        if (editorDbDropdown != null) {
            editorDbDropdown.setRowLabels(new ArrayList<>(dbs));
            editorDbDropdown.setSelectedIndex(indexInChoiceList(dbs, mgr.getEditorViewDatabaseKey()));
            editorDbDropdown.setActive(!dbs.isEmpty());
        }
        if (editorDbDeleteButton != null) {
            String dk = mgr.getEditorViewDatabaseKey();
            // The key "ardaregions" is treated as the default database, and a blank or null key is
            // taken to mean it. The delete button is only enabled for other databases.
            final String defaultKey = "ardaregions";
            String effective = (dk == null || dk.isBlank()) ? defaultKey : dk;
            // Uses the same null-or-blank fallback as openDeleteRegionDatabaseModal, so the button
            // state and the modal agree.
            editorDbDeleteButton.field_22763 = !defaultKey.equals(effective);
        }
    }

    private void openCreateRegionDatabaseModal() {
        if (field_22787 != null) {
            field_22787.method_1507(new RegionDatabaseModalScreen(this, RegionDatabaseModalScreen.Mode.CREATE, null));
        }
    }

    private void openDeleteRegionDatabaseModal() {
        ClientRegionManager mgr = ArdaRegionsClient.getRegionManager();
        String dk = mgr.getEditorViewDatabaseKey();
        if (dk == null || dk.isBlank()) {
            dk = "ardaregions";
        }
        final String defaultKey = "ardaregions";
        // Same rule as the delete button state: the default database is never offered for
        // deletion, even if the button is clicked.
        if (defaultKey.equals(dk)) {
            return;
        }
        if (field_22787 != null) {
            field_22787.method_1507(new RegionDatabaseModalScreen(this, RegionDatabaseModalScreen.Mode.DELETE, dk));
        }
    }

    /** Reloads the layers config from disk and rebuilds the basemap choices. */
    void reloadLayersFromDisk() {
        mapLayersConfig = MapLayersConfig.loadClient();
        rebuildBasemapSlots();
        if (basemapSlots.isEmpty()) {
            basemapSlotIndex = 0;
        } else {
            // Keeps the previous selection where possible. If the layer list shrank, the index is
            // clamped to the last slot, which is None.
            basemapSlotIndex = Math.min(basemapSlotIndex, basemapSlots.size() - 1);
        }
        applyBasemapSlotSelection();
        refreshLayerDropdown();
    }
    
    public RegionMapScreen() {
        super(class_2561.method_43470("Regions Map"));
        
        // Get the global tile cache that persists across GUI open/close
        this.tileCache = ArdaRegionsClient.getGlobalTileCache();
        
        hasShownWarning = false; // Reset warning flag
        ticksSinceInit = 0; // Reset timer
        
        // Set tiles as available - GUI can always be opened now (warning shown if no tiles)
        tilesAvailable = true;
    }
    
    public boolean method_25421() {
        return false; // Don't pause the game
    }

    public boolean method_25422() {
        return true; // Allow ESC to close the GUI
    }

    public void method_25420(class_332 context) {
        // Background is drawn with flat fills in render(); no vanilla background.
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        super.method_25410(client, width, height);
    }
    
    @Override
    protected void method_25426() {
        try {
            super.method_25426();
            
            // Re-assign static reference when screen is reinitialized
            currentInstance = this;
            
            // Clears the children from the previous init; the widgets are then rebuilt from
            // scratch for the new size.
            method_37067();
            
            int scaledLeftMargin = getLeftMargin();
            // List panel width is the list margin minus a scaled 16px gutter
            int listWidth = Math.max(1, scaledLeftMargin - scaleToSize3(16)); // Ensure >= 1
            regionListWidget = new RegionListWidget(this, listWidth, this.field_22790, 0, this.field_22790);
            
            int scaledRightMargin = getRightMargin();
            // Details panel occupies the right margin
            int panelX = this.field_22789 - scaledRightMargin;
            // Panel width is the margin width minus a scaled 10px gutter
            int panelWidth = Math.max(1, scaledRightMargin - scaleToSize3(10)); // Ensure >= 1
            regionDetailsPanel = new RegionDetailsPanel(this, panelX, 0, panelWidth, this.field_22790);
            
            // Initialize modal popup (hidden by default)
            regionSnapSelectionWidget = new RegionSnapSelectionWidget(this);
            regionSnapSelectionWidget.setVisible(false);
        
        // Initialize rendering/input components
        mapRenderer = new MapRenderer(tileCache, this.field_22793, this.field_22790);
        polygonRenderer = new PolygonRenderer(this.field_22793, this.field_22790);
        tileRequestManager = new TileRequestManager(tileCache);
        mapLayersConfig = MapLayersConfig.loadClient();
        // The supplier reads the field on each call, so reloadLayersFromDisk replacing
        // mapLayersConfig is seen without building a new renderer.
        mapImageLayerRenderer = new MapImageLayerRenderer(() -> mapLayersConfig);
        rebuildBasemapSlots();
        // Only the first init picks the basemap; a later one (a resize, back from a modal) keeps the chosen slot
        basemapSlotIndex = inputHandler == null ? pickInitialBasemapSlotIndex() : Math.min(basemapSlotIndex, basemapSlots.size() - 1);
        applyBasemapSlotSelection();
        
        // Initialize polygon editor
        polygonEditor = new PolygonEditor(
            (center) -> {
                this.centerX = center[0];
                this.centerZ = center[1];
                onViewportChanged();
            },
            regionDetailsPanel
        );
        
        // Initialize input handler with callbacks
        inputHandler = new MapInputHandler(
            polygonEditor,
            polygonRenderer,
            tileRequestManager,
            regionDetailsPanel,
            (center) -> {
                this.centerX = center[0];
                this.centerZ = center[1];
                onViewportChanged();
            },
            (zoom, level) -> {
                this.continuousZoom = zoom;
                // level[0] holds the integer zoom level as a double and level[1] holds the scale
                // within that level.
                this.currentZoomLevel = (int) level[0];
                this.zoomScale = level[1];
                lastComputedContinuousZoom = zoom;
                onViewportChanged();
            },
            (x, z) -> {
                this.mouseWorldX = x;
                this.mouseWorldZ = z;
            },
            (regionId) -> setSelectedRegion(regionId),
            (regions) -> {
                // Show snap selection popup
                if (regionSnapSelectionWidget != null) {
                    regionSnapSelectionWidget.setRegions(regions, 
                        (selectedRegionId) -> inputHandler.handleRegionSelectedFromPopup(selectedRegionId),
                        () -> inputHandler.handleSnapCancelled());
                    regionSnapSelectionWidget.setVisible(true);
                }
            },
            () -> {
                // Hide snap selection popup
                if (regionSnapSelectionWidget != null) {
                    regionSnapSelectionWidget.setVisible(false);
                }
            }
        );
        
        // Calculate map area bounds for initialization
        int[] mapBounds = MapCoordinateUtils.calculateMapBounds(this.field_22789, this.field_22790, getLeftMargin(), getRightMargin());
        int mapX = mapBounds[0];
        int mapY = mapBounds[1];
        int mapWidth = mapBounds[2];
        int mapHeight = mapBounds[3];
        
        // Initialize the viewport only while it is still unset
        if (centerX == 0.0 && centerZ == 0.0) {
                double[] overlayBounds = null;
                double[] overlayCenter = null;
            if (!mapLayersConfig.getLayers().isEmpty()) {
                    // Only layer 0 is used for the initial fit, whichever basemap slot was picked.
                    overlayBounds = mapImageLayerRenderer.getLayerBounds(0);
                    overlayCenter = mapImageLayerRenderer.getLayerCenter(0);
            }
            
            if (overlayBounds != null) {
                    // Overlay with known bounds: center and zoom for that bounds
                double overlayMinX = overlayBounds[0];
                double overlayMaxX = overlayBounds[1];
                double overlayMinZ = overlayBounds[2];
                double overlayMaxZ = overlayBounds[3];
                double overlayWidth = overlayMaxX - overlayMinX;
                double overlayHeight = overlayMaxZ - overlayMinZ;
                
                // Calculate what zoom level would fit the overlay in the visible area
                // Find the maximum pixelsPerBlock that would fit
                double maxPixelsPerBlockX = mapWidth / overlayWidth;
                double maxPixelsPerBlockZ = mapHeight / overlayHeight;
                double targetPixelsPerBlock = Math.min(maxPixelsPerBlockX, maxPixelsPerBlockZ);
                
                // Add a small margin (95% of max to show some padding)
                targetPixelsPerBlock *= 0.95;
                
                // Find the appropriate zoom level and scale to achieve targetPixelsPerBlock
                // We need to search through zoom levels/scales
                int bestZoomLevel = currentZoomLevel;
                double bestZoomScale = zoomScale;
                double bestPixelsPerBlock = 0.0;
                
                // Try each zoom level and find the best scale
                for (int level = 1; level <= 3; level++) {
                    // A brute-force search over levels 1 to 3 and scales 0.2 to 5.0 in steps of
                    // 0.05, keeping the largest pixels-per-block that does not exceed the target.
                    // Repeated double addition means the final step may fall just short of 5.0.
                    for (double scale = 0.2; scale <= 5.0; scale += 0.05) {
                        double ppb = MapCoordinateUtils.calculatePixelsPerBlock(level, scale);
                        if (ppb <= targetPixelsPerBlock && ppb > bestPixelsPerBlock) {
                            bestPixelsPerBlock = ppb;
                            bestZoomLevel = level;
                            bestZoomScale = scale;
                        }
                    }
                }
                
                // If no combination is small enough, the default zoom is kept.
                if (bestPixelsPerBlock > 0.0) {
                    currentZoomLevel = bestZoomLevel;
                    zoomScale = bestZoomScale;
                    continuousZoom = MapCoordinateUtils.ZoomLevel.levelAndScaleToContinuousZoom(
                        currentZoomLevel, zoomScale);
                }
                
                // Center on overlay bounds
                if (overlayCenter != null) {
                    centerX = overlayCenter[0];
                    centerZ = overlayCenter[1];
                }
                } else {
                    // No overlay: center on player location if available
                    if (field_22787 != null && field_22787.field_1724 != null) {
                    centerX = field_22787.field_1724.method_23317();
                    centerZ = field_22787.field_1724.method_23321();
                }
            }
        }

        // While the zoom parts still hold their defaults, derive them from continuousZoom
        if (currentZoomLevel == 3 && zoomScale == 0.2 && continuousZoom == MapCoordinateUtils.ZoomLevel.getMaxZoom()) {
            double[] levelAndScale = MapCoordinateUtils.ZoomLevel.continuousZoomToLevelAndScale(continuousZoom);
            currentZoomLevel = (int) levelAndScale[0];
            zoomScale = levelAndScale[1];
        }
        
            // Layer dropdown + database world/DB + two mini buttons must all fit on the first line; otherwise wrap.
            final int buttonHeight = scaleToSize3(20);
            final int layerBtnWidth = scaleToSize3(118);
            int gapChrome = mapOverlayButtonGap();
            int dbMiniW = scaleToSize3(22);
            // Space kept for the Layer dropdown, four gaps, two mini buttons and an 8 px margin.
            // Whatever is left is shared by the two editor dropdowns.
            int reserved = layerBtnWidth + gapChrome * 4 + dbMiniW * 2 + scaleToSize3(8);
            int editorPickWidth = scaleToSize3(104);
            int minEditorW = scaleToSize3(48);
            int availForTwoEditors = mapWidth - reserved;
            if (availForTwoEditors < editorPickWidth * 2) {
                // The editor dropdowns shrink to half the remaining space but never go below the
                // scaled 48 px minimum, so on very narrow maps the row may still wrap.
                editorPickWidth = Math.max(minEditorW, availForTwoEditors / 2);
            }
            mapLayerDropdown = new StyledStringDropdown(this, 0, 0, layerBtnWidth, buttonHeight);
            mapLayerDropdown.setPrefix("Layer:");
            // Opening any one dropdown closes the others, so only one list is ever open.
            mapLayerDropdown.setOnOpened(this::closeOtherMapDropdownsExcept);
            mapLayerDropdown.setOnSelect(idx -> {
                if (basemapSlots.isEmpty()) {
                    rebuildBasemapSlots();
                }
                if (basemapSlots.isEmpty() || idx < 0 || idx >= basemapSlots.size()) {
                    return;
                }
                basemapSlotIndex = idx;
                applyBasemapSlotSelection();
                refreshLayerDropdown();
            });
            refreshLayerDropdown();

            editorWorldDropdown = new StyledStringDropdown(this, 0, 0, editorPickWidth, buttonHeight);
            editorWorldDropdown.setPrefix("World:");
            editorWorldDropdown.setOnOpened(this::closeOtherMapDropdownsExcept);
            editorWorldDropdown.setOnSelect(idx -> {
                ClientRegionManager mgr = ArdaRegionsClient.getRegionManager();
                List<String> worlds = mgr.getEditorWorldChoices();
                if (idx < 0 || idx >= worlds.size()) {
                    return;
                }
                // The world choice is sent to the server together with the current database. The
                // local dropdown updates once the server pushes new options.
                ClientRegionNetworking.sendUpdateEditorViewContext(mgr.getEditorViewDatabaseKey(), worlds.get(idx));
            });

            editorDbDropdown = new StyledStringDropdown(this, 0, 0, editorPickWidth, buttonHeight);
            editorDbDropdown.setPrefix("DB:");
            editorDbDropdown.setOnOpened(this::closeOtherMapDropdownsExcept);
            editorDbDropdown.setOnSelect(idx -> {
                ClientRegionManager mgr = ArdaRegionsClient.getRegionManager();
                List<String> dbs = mgr.getEditorDatabaseChoices();
                if (idx < 0 || idx >= dbs.size()) {
                    return;
                }
                // Same as the world selection: only a request is sent, and the displayed value
                // changes after the server replies.
                ClientRegionNetworking.sendUpdateEditorViewContext(dbs.get(idx), mgr.getEditorViewWorld());
            });

            refreshEditorViewDropdowns();

            editorDbCreateButton = class_4185.method_46430(class_2561.method_43473(), button -> openCreateRegionDatabaseModal())
                    .method_46434(0, 0, dbMiniW, buttonHeight)
                    .method_46431();
            editorDbDeleteButton = class_4185.method_46430(class_2561.method_43473(), button -> openDeleteRegionDatabaseModal())
                    .method_46434(0, 0, dbMiniW, buttonHeight)
                    .method_46431();
            // Positions the controls before the first frame. Render and the input handlers lay
            // them out again each time.
            layoutMapOverlayControls(mapX, mapY, mapWidth);

            // Request visible tiles immediately on open
            tileRequestManager.requestVisibleTiles(centerX, centerZ, mapX, mapY, mapWidth, mapHeight, currentZoomLevel, zoomScale, ticksSinceInit);
            ClientRegionNetworking.requestEditorViewOptions();
        } catch (Exception e) {
            // Log init exceptions so they don't fail silently
            System.err.println("[ArdaRegions Client] Error in RegionMapScreen.init(): " + e.getMessage());
            // The exception is rethrown after logging, so init still fails as it would without the
            // try block.
            throw e; // Re-throw to let Minecraft handle it
        }
    }
    
    @Override
    public void method_25393() {
        super.method_25393();
        
        ticksSinceInit++; // Track ticks for timeout detection
        
        // Refresh region list periodically
        if (regionListWidget != null && ticksSinceInit % 40 == 0) { // Every 2 seconds
            regionListWidget.refreshRegions();
        }
        
        // Sync selected region to details panel only when it changes
        if (regionDetailsPanel != null && !Objects.equals(selectedRegionId, lastSelectedRegionId)) {
            Region selectedRegion = selectedRegionId != null ? 
                ArdaRegionsClient.getRegionManager().getRegionsMap().get(selectedRegionId) : null;
            regionDetailsPanel.setRegion(selectedRegion);
            lastSelectedRegionId = selectedRegionId;
        }
        
        // Update details panel animations
        if (regionDetailsPanel != null) {
            regionDetailsPanel.tick();
        }
        
        // Tick the search field
        if (regionListWidget != null) {
            regionListWidget.tickSearchField();
        }
        
        // Clear timed-out tiles periodically (every second)
        if (ticksSinceInit % 20 == 0) {
            tileCache.clearTimedOutTiles();
        }
        
        // Tile timeout only applies when BlueMap is the selected basemap and the server allows tiles.
        if (isBlueMapBasemap() && serverTilesReady && lastRequestTick >= 0 && tileCache.getTextureCount() == 0) {
            int ticksSinceRequest = ticksSinceInit - lastRequestTick;
            
            // 60 ticks is 3 seconds at 20 ticks per second.
            if (ticksSinceRequest > TILES_TIMEOUT_TICKS) { // 3 seconds timeout
                tilesAvailable = false;
                mc.ardacraft.ardaregions.client.network.ClientNetworkHandler.setTilesUnavailable();
                // lastRequestTick is not reset, so this check fires on every tick after the
                // timeout while the cache stays empty.
                return;
            }
        }
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Process texture creation queue incrementally to avoid timeout
        // Limit to 10 textures per frame to keep frame time reasonable
        mc.ardacraft.ardaregions.client.network.ClientNetworkHandler.processTextureQueueLimited(10);

        // Calculate map area bounds using shared method
        int[] mapBounds = MapCoordinateUtils.calculateMapBounds(this.field_22789, this.field_22790, getLeftMargin(), getRightMargin());
        int mapX = mapBounds[0];
        int mapY = mapBounds[1];
        int mapWidth = mapBounds[2];
        int mapHeight = mapBounds[3];
        
        // Calculate current pixelsPerBlock for debug
        double pixelsPerBlock = MapCoordinateUtils.calculatePixelsPerBlock(currentZoomLevel, zoomScale);
        
        // Debug: track zoom state changes
        if (currentZoomLevel != lastLoggedZoomLevel || 
            Math.abs(zoomScale - lastLoggedZoomScale) > 0.0001 ||
            Math.abs(pixelsPerBlock - lastLoggedPixelsPerBlock) > 0.0001) {
            
            lastLoggedZoomLevel = currentZoomLevel;
            lastLoggedZoomScale = zoomScale;
            lastLoggedPixelsPerBlock = pixelsPerBlock;
        }
        
        // Flat fill over the whole screen instead of the vanilla background.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF1C1B18);
        
        if (regionListWidget != null) {
            regionListWidget.renderPanelBackground(context);
        }
        
        mapRenderer.renderSidebars(context, this.field_22789, getLeftMargin(), getRightMargin());
        
        // The last argument limits the no-tiles warning to the case where BlueMap is the selected
        // basemap and the server allows it.
        mapRenderer.renderNoTilesWarning(context, this.field_22789, ticksSinceInit, tilesAvailable, hasShownWarning, 
            isBlueMapBasemap() && serverTilesReady);
        
        mapRenderer.renderMapBackground(context, mapX, mapY, mapWidth, mapHeight);
        
        // Exactly one basemap is drawn: BlueMap tiles, the image layer chosen by its index, or
        // nothing when None is selected.
        if (isBlueMapBasemap()) {
            mapRenderer.renderTiles(context, mapX, mapY, mapWidth, mapHeight, centerX, centerZ, currentZoomLevel, zoomScale);
        }
        
        int imgIdx = activeImageLayerIndexForRender();
        if (mapImageLayerRenderer != null && imgIdx >= 0) {
            mapImageLayerRenderer.render(context, mapX, mapY, mapWidth, mapHeight, centerX, centerZ,
                    currentZoomLevel, zoomScale, this.field_22790, imgIdx);
        }
        
        // Get temporary polygons from details panel for rendering during creation
        java.util.List<Polygon> temporaryPolygons = (regionDetailsPanel != null && regionDetailsPanel.isCreatingNew()) 
            ? regionDetailsPanel.getTemporaryPolygons() : null;
        
        // Render existing region polygons
        String snappedRegionId = polygonEditor.getSnappedRegionId();
        polygonRenderer.renderRegionPolygons(context, mapX, mapY, mapWidth, mapHeight, centerX, centerZ, currentZoomLevel, zoomScale, selectedRegionId, temporaryPolygons, snappedRegionId);
        
        // Render polygon if drawing
        if (polygonEditor.isDrawingPolygon() && !polygonEditor.getDrawingPolygonPoints().isEmpty()) {
            polygonRenderer.renderPolygonDrawing(context, mapX, mapY, mapWidth, mapHeight, centerX, centerZ, currentZoomLevel, zoomScale,
                polygonEditor.getDrawingPolygonPoints(), polygonEditor.getDraggedVertexIndex(), polygonEditor.getLastClickedVertexIndex());
        }
        
        mapRenderer.renderCoordinateDisplay(context, mapX, mapY, mapWidth, mapHeight, mouseWorldX, mouseWorldZ);
        
        // Render player position marker on map
        if (field_22787 != null && field_22787.field_1724 != null) {
            double playerX = field_22787.field_1724.method_23317();
            double playerZ = field_22787.field_1724.method_23321();
            boolean playerHovered = mapRenderer.renderPlayerPosition(context, mapX, mapY, mapWidth, mapHeight, centerX, centerZ, currentZoomLevel, zoomScale, playerX, playerZ, mouseX, mouseY);
            
            // Render player position tooltip if hovered
            if (playerHovered) {
                String tooltip = "Player";
                int tooltipX = mouseX + 10;
                int tooltipY = mouseY - 20;
                int tooltipWidth = field_22793.method_1727(tooltip);
                context.method_25294(
                    tooltipX - 2, 
                    tooltipY - 2, 
                    tooltipX + tooltipWidth + 2, 
                    tooltipY + 10, 
                    RegionsUiTheme.TOOLTIP_BACKGROUND
                );
                context.method_27535(
                    field_22793, 
                    class_2561.method_43470(tooltip), 
                    tooltipX, 
                    tooltipY, 
                    RegionsUiTheme.TOOLTIP_TEXT
                );
            }
        }
        // Flat seam at the right edge of the map.
        int mapRightSeam = mapX + mapWidth;
        context.method_51448().method_22903();
        // The seam is drawn at z 3000 so it sits above the polygons drawn before it.
        context.method_51448().method_46416(0.0F, 0.0F, MAP_RIGHT_SEAM_Z_OFFSET);
        RegionsUiTheme.drawMapSeamLeftOfMap(context, mapRightSeam, 0, this.field_22790);
        context.method_51448().method_22909();
        
        if (regionListWidget != null) {
            regionListWidget.renderContent(context, mouseX, mouseY, delta);
        }
        
        if (regionDetailsPanel != null) {
            regionDetailsPanel.renderContent(context, mouseX, mouseY, delta);
        }

        // Draw order: the strip background, the button faces and icons, then the open lists last,
        // so an open list covers neighbouring buttons.
        if (mapLayerDropdown != null) {
            layoutMapOverlayControls(mapX, mapY, mapWidth);
            int rowY = mapOverlayRowY(mapY);
            int padTop = Math.max(2, scaleToSize3(2));
            int chromeH = mapOverlayChromeHeight(mapY);
            RegionsUiTheme.drawMapTopChrome(context, mapX, rowY - padTop, mapWidth, chromeH);
            mapLayerDropdown.renderButton(context, mouseX, mouseY, delta);
            if (editorWorldDropdown != null && editorDbDropdown != null) {
                editorWorldDropdown.renderButton(context, mouseX, mouseY, delta);
                editorDbDropdown.renderButton(context, mouseX, mouseY, delta);
                if (editorDbCreateButton != null && editorDbDeleteButton != null) {
                    editorDbCreateButton.method_25394(context, mouseX, mouseY, delta);
                    editorDbDeleteButton.method_25394(context, mouseX, mouseY, delta);
                    drawDbMiniButtonIcon(context, editorDbCreateButton, new class_1799(class_1802.field_8674));
                    drawDbMiniButtonIcon(context, editorDbDeleteButton, new class_1799(class_1802.field_8187));
                    renderDbChromeButtonTooltip(context, mouseX, mouseY, editorDbCreateButton,
                            class_2561.method_43470("Create new region database"));
                    renderDbChromeButtonTooltip(context, mouseX, mouseY, editorDbDeleteButton,
                            class_2561.method_43470("Delete region database"));
                }
            }
            mapLayerDropdown.renderDropdownList(context, mouseX, mouseY, delta);
            if (editorWorldDropdown != null) {
                editorWorldDropdown.renderDropdownList(context, mouseX, mouseY, delta);
            }
            if (editorDbDropdown != null) {
                editorDbDropdown.renderDropdownList(context, mouseX, mouseY, delta);
            }
        }
        
        // Render region selection popup (above everything)
        if (regionSnapSelectionWidget != null && regionSnapSelectionWidget.isVisible()) {
            regionSnapSelectionWidget.render(context, mouseX, mouseY, delta);
        }
        
        // Requests are made after drawing, using the same view values, and are repeated every
        // frame.
        tileRequestManager.requestVisibleTiles(centerX, centerZ, mapX, mapY, mapWidth, mapHeight, currentZoomLevel, zoomScale, ticksSinceInit);
        
        // Banner renders last, on top of everything
        renderMapBannerOverlay(context, this.field_22793, this.field_22789);
    }

    /**
     * Shows a short centered message above map chrome (used for edit/region errors and diagnostics).
     */
    public static void showMapBanner(String message, boolean error) {
        // Only errors are shown. Messages passed with error set to false, and empty messages, are
        // ignored.
        if (message == null || message.isEmpty() || !error) {
            return;
        }
        mapBannerText = message;
        mapBannerTicksRemaining = MAP_BANNER_DURATION_TICKS;
    }

    /**
     * Must be called once per client tick. The text is cleared when the count reaches zero, about
     * 2 seconds for 40 ticks.
     */
    public static void tickMapBanner() {
        if (mapBannerTicksRemaining > 0) {
            mapBannerTicksRemaining--;
            if (mapBannerTicksRemaining == 0) {
                mapBannerText = "";
            }
        }
    }

    /**
     * Server feedback for map actions: errors use {@link #showMapBanner(String, boolean)} on the map and
     * a red chat line. The diagnostic action always shows (ignores success flag).
     * Database create/delete responses are forwarded to an open database modal.
     */
    public static void onServerMapUiFeedback(MapUiFeedbackPayload payload) {
        class_310 client = class_310.method_1551();
        String msg = payload.message();
        MapUiFeedbackPayload.Action action = payload.action();
        // The diagnostic action is always shown as an error banner and chat line, even when the
        // server reports success.
        boolean showAsError = !payload.success()
                || action == MapUiFeedbackPayload.Action.SERVER_DIAGNOSTIC;
        if (showAsError) {
            showMapBanner(msg, true);
            if (client.field_1724 != null && msg != null && !msg.isEmpty()) {
                client.field_1724.method_7353(class_2561.method_43470(msg).method_27692(class_124.field_1061), false);
            }
        }
        if (action == MapUiFeedbackPayload.Action.CREATE_DATABASE
                || action == MapUiFeedbackPayload.Action.DELETE_DATABASE) {
            // The response only reaches the modal if that modal is the screen currently open.
            if (client.field_1755 instanceof RegionDatabaseModalScreen modal) {
                modal.onDatabaseServerResponse(payload.success());
            }
            if (payload.success()) {
                // After a successful create or delete, the editor options are requested again so
                // the DB dropdown shows the change.
                ClientRegionNetworking.requestEditorViewOptions();
            }
        }
    }

    /**
     * Draws a red bar with the banner text across the top of the screen, above polygons and the
     * map-right seam at {@link #MAP_RIGHT_SEAM_Z_OFFSET}.
     */
    public static void renderMapBannerOverlay(class_332 context, class_327 textRenderer, int screenWidth) {
        if (mapBannerTicksRemaining <= 0 || mapBannerText.isEmpty()) {
            return;
        }
        // The bar is at least 22 px tall, and the text is centered vertically inside it.
        int bannerH = Math.max(22, textRenderer.field_2000 + 10);
        context.method_51448().method_22903();
        context.method_51448().method_46416(0.0F, 0.0F, MAP_BANNER_Z_OFFSET);
        context.method_25294(0, 0, screenWidth, bannerH, 0xFFAA2222);
        class_2561 bannerComponent = class_2561.method_43470(mapBannerText);
        context.method_27534(textRenderer, bannerComponent, screenWidth / 2, (bannerH - textRenderer.field_2000) / 2, 0xFFFFFF);
        context.method_51448().method_22909();
    }
    
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Check snap selection widget first (must be checked first so it can handle clicks)
        if (regionSnapSelectionWidget != null && regionSnapSelectionWidget.isVisible()) {
            if (regionSnapSelectionWidget.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        
        // Calculate map area bounds using shared method (with vertical constraint)
        int[] mapBounds = MapCoordinateUtils.calculateMapBounds(this.field_22789, this.field_22790, getLeftMargin(), getRightMargin());
        int mapX = mapBounds[0];
        int mapY = mapBounds[1];
        int mapWidth = mapBounds[2];
        int mapHeight = mapBounds[3];

        // Overlay controls on the map take priority over polygons below.
        if (mapOverlayControlsMouseClicked(mouseX, mouseY, button, mapX, mapY, mapWidth)) {
            return true;
        }

        // Region list / search takes priority over the map editor.
        if (regionListWidget != null
                && regionListWidget.handleListPanelMouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        // Let input handler check all components
        boolean handled = inputHandler.mouseClicked(mouseX, mouseY, button, mapX, mapY, mapWidth, mapHeight, centerX, centerZ, currentZoomLevel, zoomScale, ticksSinceInit);
        if (handled) {
            // Clicking elsewhere releases search-field keyboard focus without changing the list filter.
            if (regionListWidget != null && isSearchFieldKeyboardFocused()) {
                regionListWidget.blurSearchFieldOnly();
                applyScreenKeyboardFocus(null);
            }
            return true;
        }
        
        // Check details panel (buttons, text fields)
        if (regionDetailsPanel != null && regionDetailsPanel.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        
        return false;
    }
    
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Only a release over a mini button is theirs; any other release goes on to the drag handler.
        if (mapOverlayControlsMouseReleased(mouseX, mouseY, button)) {
            return true;
        }
        // Check input handler first (it manages drag state)
        if (inputHandler.mouseReleased(mouseX, mouseY, button)) {
            return true; // If handler processed it, don't propagate
        }
        
        // Then check other components
        return super.method_25406(mouseX, mouseY, button);
    }
    
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Calculate map area bounds using shared method (with vertical constraint)
        int[] mapBounds = MapCoordinateUtils.calculateMapBounds(this.field_22789, this.field_22790, getLeftMargin(), getRightMargin());
        int mapX = mapBounds[0];
        int mapY = mapBounds[1];
        int mapWidth = mapBounds[2];
        int mapHeight = mapBounds[3];
        
        // Let input handler check all components
        if (inputHandler.mouseDragged(mouseX, mouseY, button, deltaX, deltaY, mapX, mapY, mapWidth, mapHeight, centerX, centerZ, currentZoomLevel, zoomScale)) {
            return true;
        }
        
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }
    
    @Override
    public void method_16014(double mouseX, double mouseY) {
        super.method_16014(mouseX, mouseY);
        
        // Calculate map area bounds using shared method (with vertical constraint)
        int[] mapBounds = MapCoordinateUtils.calculateMapBounds(this.field_22789, this.field_22790, getLeftMargin(), getRightMargin());
        int mapX = mapBounds[0];
        int mapY = mapBounds[1];
        int mapWidth = mapBounds[2];
        int mapHeight = mapBounds[3];
        
        // Let input handler update hover state
        inputHandler.mouseMoved(mouseX, mouseY, ticksSinceInit, mapX, mapY, mapWidth, mapHeight, centerX, centerZ, currentZoomLevel, zoomScale);
    }
    
    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        // Check snap selection widget first (popup on top)
        if (regionSnapSelectionWidget != null && regionSnapSelectionWidget.isVisible()) {
            if (regionSnapSelectionWidget.mouseScrolled(mouseX, mouseY, amount)) {
                return true;
            }
        }
        
        // First check if mouse is over the region list panel
        if (regionListWidget != null) {
            int panelX = 0;
            int panelY = 0;
            int panelWidth = getLeftMargin();
            int panelHeight = this.field_22790;
            
            // The region list only scrolls when the cursor is inside the left margin strip, which
            // covers the full screen height.
            if (mouseX >= panelX && mouseX <= panelX + panelWidth &&
                mouseY >= panelY && mouseY <= panelY + panelHeight) {
                if (regionListWidget.method_25401(mouseX, mouseY, amount)) {
                    return true;
                }
            }
        }
        
        // Check details panel
        if (regionDetailsPanel != null && regionDetailsPanel.mouseScrolled(mouseX, mouseY, 0, amount)) {
            return true;
        }
        
        // Calculate map area bounds using shared method (with vertical constraint)
        int[] mapBounds = MapCoordinateUtils.calculateMapBounds(this.field_22789, this.field_22790, getLeftMargin(), getRightMargin());
        int mapX = mapBounds[0];
        int mapY = mapBounds[1];
        int mapWidth = mapBounds[2];
        int mapHeight = mapBounds[3];

        // The controls are laid out before the scroll hit-tests below.
        layoutMapOverlayControls(mapX, mapY, mapWidth);

        // Open overlay menus take priority over map zoom anywhere on the dropdown list.
        if (mapLayerDropdown != null && mapLayerDropdown.isOpen()
                && mapLayerDropdown.mouseScrolled(mouseX, mouseY, 0, amount)) {
            return true;
        }
        if (editorWorldDropdown != null && editorWorldDropdown.isOpen()
                && editorWorldDropdown.mouseScrolled(mouseX, mouseY, 0, amount)) {
            return true;
        }
        if (editorDbDropdown != null && editorDbDropdown.isOpen()
                && editorDbDropdown.mouseScrolled(mouseX, mouseY, 0, amount)) {
            return true;
        }

        // Block map zoom when the cursor is over the overlay strip or any open overlay list geometry.
        if (isPointerOverMapOverlayControls(mouseX, mouseY, mapX, mapY, mapWidth)) {
            return true;
        }

        // Let input handler check all components (only if mouse is over map)
        if (inputHandler.mouseScrolled(mouseX, mouseY, amount, mapX, mapY, mapWidth, mapHeight, 
                centerX, centerZ, continuousZoom)) {
            return true;
        }
        
        return super.method_25401(mouseX, mouseY, amount);
    }
    
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The search field gets keys first, so typing in it does not trigger map shortcuts.
        if (regionListWidget != null
                && regionListWidget.keyPressedSearchField(keyCode, scanCode, modifiers)) {
            return true;
        }
        
        // Let input handler check all components
        if (inputHandler.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        
        return super.method_25404(keyCode, scanCode, modifiers);
    }
    
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (regionListWidget != null
                && regionListWidget.charTypedSearchField(chr, modifiers)) {
            return true;
        }
        
        // Let input handler check all components
        if (inputHandler.charTyped(chr, modifiers)) {
            return true;
        }
        
        return super.method_25400(chr, modifiers);
    }
    
    // Public methods for external access
    
    public void setSelectedRegion(String regionId) {
        this.selectedRegionId = regionId;
        if (regionListWidget != null) {
            regionListWidget.setSelectedRegion(regionId);
        }
        if (regionDetailsPanel != null) {
            Region selectedRegion = regionId != null ? 
                ArdaRegionsClient.getRegionManager().getRegionsMap().get(regionId) : null;
            regionDetailsPanel.setRegion(selectedRegion);
            // Updates the sync marker so the next tick does not push the same region to the
            // details panel again.
            lastSelectedRegionId = regionId;
        }
        // Don't pan - only center when explicitly requested via panToRegion()
    }
    
    public String getSelectedRegionId() {
        return selectedRegionId;
    }
    
    /**
     * Pan the map to center on the given region's polygons.
     */
    public void panToRegion(Region region) {
        if (region == null || region.getPolygons().isEmpty()) {
            return;
        }

        // Centers on the plain average of all vertices across the polygons, not on the area
        // centroid. Dense edges pull the center toward them.
        double totalX = 0.0;
        double totalZ = 0.0;
        int pointCount = 0;

        for (Polygon polygon : region.getPolygons()) {
            for (Point2D vertex : polygon.getVertices()) {
                totalX += vertex.x;
                totalZ += vertex.z;
                pointCount++;
            }
        }

        // Regions whose polygons have no vertices leave the view unchanged.
        if (pointCount > 0) {
            centerX = totalX / pointCount;
            centerZ = totalZ / pointCount;
            onViewportChanged(); // Notify that viewport changed
        }
    }
    
    /**
     * Start drawing a polygon for the given region.
     */
    public void startPolygonDrawing(String regionId, int polygonIndex) {
        polygonEditor.startPolygonDrawing(regionId, polygonIndex);
    }
    
    /**
     * Get the tile cache.
     */
    public ClientTileCache getTileCache() {
        return tileCache;
    }

    /** Exposes the screen's client instance. */
    public class_310 getClient() {
        return field_22787;
    }

    /** Exposes the screen's text renderer. */
    public class_327 getTextRenderer() {
        return field_22793;
    }

    /**
     * Called when the viewport (center or zoom) changes.
     * Use this to trigger updates like refreshing available parents.
     */
    private void onViewportChanged() {
        if (regionDetailsPanel != null) {
            regionDetailsPanel.refreshAvailableParents();
        }
    }
    
    /**
     * Get the current viewport bounds in world coordinates.
     * Returns null if the screen has no client.
     */
    public double[] getViewportBounds() {
        if (field_22787 == null) {
            return null;
        }
        
        // Calculate map area bounds
        int[] mapBounds = MapCoordinateUtils.calculateMapBounds(this.field_22789, this.field_22790, getLeftMargin(), getRightMargin());
        int mapX = mapBounds[0];
        int mapY = mapBounds[1];
        int mapWidth = mapBounds[2];
        int mapHeight = mapBounds[3];
        
        // Calculate viewport bounds using map coordinate utilities
        return MapCoordinateUtils.calculateViewportBounds(centerX, centerZ, mapX, mapY, mapWidth, mapHeight, currentZoomLevel, zoomScale);
    }
    
    /**
     * Refresh the region list (called after server sync).
     * Also handles auto-selection of newly created regions.
     */
    public void refreshUI() {
        if (regionListWidget != null) {
            regionListWidget.refreshRegions();
        }
        
        // Auto-select region if it was just created
        // Check if details panel has a pending created region
        if (regionDetailsPanel != null && regionDetailsPanel.getPendingCreatedRegionId() != null) {
            // A newly created region is selected only after it appears in the synced map. Until
            // then the pending ID is kept for a later refresh.
            String pendingId = regionDetailsPanel.getPendingCreatedRegionId();
            // Find the region in the updated list
            Region pendingRegion = ArdaRegionsClient.getRegionManager().getRegionsMap().get(pendingId);
            if (pendingRegion != null) {
                setSelectedRegion(pendingId);
                // Clear the pending ID
                regionDetailsPanel.clearPendingCreatedRegionId();
            }
        }
        
        // Update details panel if region was updated
        if (regionDetailsPanel != null && selectedRegionId != null) {
            Region selectedRegion = ArdaRegionsClient.getRegionManager().getRegionsMap().get(selectedRegionId);
            // If the selected region is missing after a sync, the selection is cleared, but the
            // list widget's own selection is not changed here.
            if (selectedRegion == null) {
                // Region was deleted or renamed, clear details panel
                selectedRegionId = null;
                regionDetailsPanel.setRegion(null);
            } else {
                // Region was updated - update details panel
                regionDetailsPanel.setRegion(selectedRegion);
            }
        }
    }
    
    // Debug counter for updateZoomFromContinuous calls
    private static int updateZoomCallCount = 0;
    private static long lastUpdateZoomLogTime = 0;
    
    /**
     * Update zoom level and scale from current continuous zoom.
     */
    private void updateZoomFromContinuous() {
        // The counter is only incremented and reset once per second; nothing else reads it.
        updateZoomCallCount++;
        long currentTime = System.currentTimeMillis();
        
        // Update zoom parts
        double[] levelAndScale = MapCoordinateUtils.ZoomLevel.continuousZoomToLevelAndScale(continuousZoom);
        
        currentZoomLevel = (int) levelAndScale[0];
        zoomScale = levelAndScale[1];
        
        // Reset the call counter at most once per second
        if (currentTime - lastUpdateZoomLogTime > 1000) {
            updateZoomCallCount = 0;
            lastUpdateZoomLogTime = currentTime;
        }
    }
    
    @Override
    public void method_25419() {
        // Clear static instance reference when screen is closed
        if (currentInstance == this) {
            currentInstance = null;
        }
        super.method_25419();
    }
    
    /**
     * Static method to refresh UI from network handlers (called after server sync).
     */
    public static void refreshCurrentScreen() {
        if (currentInstance != null) {
            currentInstance.refreshUI();
        }
    }
    
    public MapLayersConfig getMapLayersConfig() {
        return mapLayersConfig;
    }
    
    public MapImageLayerRenderer getMapImageLayerRenderer() {
        return mapImageLayerRenderer;
    }
}
