package mc.ardacraft.ardaregions.client.screen.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import mc.ardacraft.ardaregions.client.screen.RegionMapScreen;
import mc.ardacraft.ardaregions.client.screen.util.MapCoordinateUtils;
import mc.ardacraft.ardaregions.data.Region;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/**
 * Widget that displays a popup for selecting a region to snap to.
 */
public class RegionSnapSelectionWidget {
    /**
     * Every size constant below is a base value that scaleToSize3 converts before use, so layout
     * code must never use these directly.
     */
    private static final int PADDING = 16;
    private static final int TITLE_HEIGHT = 20;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_SPACING = 4;
    private static final int COLUMNS = 2; // Two-column layout

    private final RegionMapScreen parent;

    private int popupX, popupY, popupWidth, popupHeight;
    private boolean visible = false;

    private List<Region> regions = new ArrayList<>();
    private List<class_4185> regionButtons = new ArrayList<>();
    private java.util.function.Consumer<String> onRegionSelected;
    private Runnable onCancel;

    // Scrolling support
    private int scrollOffset = 0;
    private int totalContentHeight = 0;
    private static final int MAX_VISIBLE_ROWS = 4; // Show only 4 rows at a
                                                   // time

    public RegionSnapSelectionWidget(RegionMapScreen parent) {
        this.parent = parent;
    }

    /**
     * Gets the scale adjustment for the region map UI. Used to keep popup sizes
     * constant in physical pixels.
     */
    private double getScaleAdjustment() {
        double actualScale = parent.getClient().method_22683().method_4495();
        // With a GUI scale of 3 this returns 1.0, and at scale 2 it returns 1.5, so a 20-unit
        // button becomes 30 scaled units and keeps its physical height.
        return 3.0 / actualScale; // SCALE is 3, so adjust
    }

    /**
     * Scales a size value to keep physical pixel count constant for size 3.
     */
    private int scaleToSize3(int value) {
        // The cast truncates rather than rounds, so at scale 2 a value of 5 becomes 7, not 8.
        return (int)(value * getScaleAdjustment());
    }

    /**
     * Sets the regions to display in the popup.
     * 
     * @param regions
     *            List of regions to choose from
     * @param onRegionSelected
     *            Callback when a region is selected (receives region ID)
     * @param onCancel
     *            Callback when canceled
     */
    public void setRegions(List<Region> regions,
            java.util.function.Consumer<String> onRegionSelected,
            Runnable onCancel) {
        // Copies the list, so clearing it in setVisible(false) never touches the caller's list.
        this.regions = new ArrayList<>(regions);
        this.onRegionSelected = onRegionSelected;
        this.onCancel = onCancel;

        // Scale dimensions to keep physical size constant for size 3
        int scaledPadding = scaleToSize3(PADDING);
        int scaledButtonHeight = scaleToSize3(BUTTON_HEIGHT);
        int scaledButtonSpacing = scaleToSize3(BUTTON_SPACING);
        int scaledTitleHeight = scaleToSize3(TITLE_HEIGHT);

        // Calculate content dimensions
        int rows = (int)Math.ceil(regions.size() / (double)COLUMNS);
        int visibleRows = Math.min(rows, MAX_VISIBLE_ROWS); // Limit to max visible rows for scrolling

        int buttonWidth = scaleToSize3(150);
        int columnSpacing = scaleToSize3(8);

        // Calculate required height for all content (for scrolling)
        totalContentHeight = scaledTitleHeight + scaledPadding
                + rows * (scaledButtonHeight + scaledButtonSpacing)
                - scaledButtonSpacing + scaledPadding;

        // Calculate popup dimensions - use visible height for scrolling
        int totalButtonAreaWidth = buttonWidth * COLUMNS
                + columnSpacing * (COLUMNS - 1);
        popupWidth = totalButtonAreaWidth + scaledPadding * 2;
        popupHeight = scaledTitleHeight + scaledPadding
                + visibleRows * (scaledButtonHeight + scaledButtonSpacing)
                - scaledButtonSpacing + scaledPadding;

        // Center popup on the map area
        int screenWidth = parent.getClient().method_22683().method_4486();
        int screenHeight = parent.getClient().method_22683().method_4502();

        // Get map bounds
        int leftMargin = parent.getLeftMargin();
        int rightMargin = scaleToSize3(250); // Right sidebar width
        int[] mapBounds = MapCoordinateUtils.calculateMapBounds(screenWidth,
                screenHeight, leftMargin, rightMargin);
        int mapX = mapBounds[0];
        int mapY = mapBounds[1];
        int mapWidth = mapBounds[2];
        int mapHeight = mapBounds[3];

        // Centring uses the popup size, so popupWidth and popupHeight must be set before this.
        // Buttons are created afterwards because their positions are read from popupX and popupY.
        popupX = mapX + (mapWidth - popupWidth) / 2;
        popupY = mapY + (mapHeight - popupHeight) / 2;

        createButtons();

        scrollOffset = 0; // Reset scroll when setting new regions
    }

    /**
     * Creates buttons for each region.
     */
    private void createButtons() {
        regionButtons.clear();

        // Scale dimensions to keep physical size constant for size 3
        int scaledPadding = scaleToSize3(PADDING);
        int scaledButtonHeight = scaleToSize3(BUTTON_HEIGHT);
        int scaledButtonSpacing = scaleToSize3(BUTTON_SPACING);
        int scaledTitleHeight = scaleToSize3(TITLE_HEIGHT);

        int buttonWidth = scaleToSize3(150);
        int columnSpacing = scaleToSize3(8);
        int startX = popupX + scaledPadding;
        // Button Y values are unscrolled positions. Render and click handling subtract the scroll
        // offset on the fly.
        int startY = popupY + scaledTitleHeight + scaledPadding;

        for (int i = 0; i < regions.size(); i++) {
            Region region = regions.get(i);
            int row = i / COLUMNS;
            int col = i % COLUMNS;

            int buttonX = startX
                    + col * (buttonWidth + columnSpacing);
            // Row-major placement, for example index 3 goes to row 1, column 1.
            int buttonY = startY + row * (scaledButtonHeight + scaledButtonSpacing);

            class_4185 button = class_4185
                    .method_46430(class_2561.method_43470(region.getName()), btn -> {
                        if (onRegionSelected != null) {
                            onRegionSelected.accept(region.getId());
                        }
                    }).method_46434(buttonX, buttonY, buttonWidth, scaledButtonHeight)
                    .method_46431();

            regionButtons.add(button);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        // Hiding drops the regions and buttons, so setRegions must be called again before the
        // popup is shown.
        if (!visible) {
            regionButtons.clear();
            regions.clear();
            scrollOffset = 0;
        }
    }

    /**
     * Renders the popup widget.
     */
    public void render(class_332 context, int mouseX, int mouseY,
            float delta) {
        if (!visible) {
            return;
        }

        // Draw background
        context.method_25294(this.popupX, this.popupY, this.popupX + this.popupWidth,
                this.popupY + this.popupHeight, 0xDC101014);

        // Draw border
        int borderWidth = 1; // Use 1 pixel for consistent physical size
        context.method_25294(this.popupX, this.popupY,
                this.popupX + this.popupWidth, this.popupY + borderWidth,
                0xFF6B5A45);
        context.method_25294(this.popupX,
                this.popupY + this.popupHeight - borderWidth,
                this.popupX + this.popupWidth, this.popupY + this.popupHeight,
                0xFF6B5A45);
        context.method_25294(this.popupX, this.popupY, this.popupX + borderWidth,
                this.popupY + this.popupHeight, 0xFF6B5A45);
        context.method_25294(this.popupX + this.popupWidth - borderWidth, this.popupY,
                this.popupX + this.popupWidth, this.popupY + this.popupHeight,
                0xFF6B5A45);

        // Scale dimensions to keep physical size constant for size 3
        int scaledTitleHeight = scaleToSize3(TITLE_HEIGHT);
        int scaledPadding = scaleToSize3(PADDING);

        // Draw title
        String title = "Select Region to Snap To";
        int titleWidth = this.parent.getTextRenderer().method_1727(title);
        int titleX = this.popupX + (this.popupWidth - titleWidth) / 2;
        // 9 is taken as the font line height, used to centre the title vertically in the title
        // band.
        int titleY = this.popupY + (scaledTitleHeight - 9) / 2;
        context.method_27535(this.parent.getTextRenderer(), class_2561.method_43470(title),
                titleX, titleY, 0xFFF2AC00);

        // Clamp scroll offset to the scrollable content
        int maxScroll = Math.max(0, this.totalContentHeight - this.popupHeight);
        int adjustedScrollOffset = Math.max(0,
                Math.min(this.scrollOffset, maxScroll));

        // Set up scissor (clipping) for the scrollable area
        int buttonAreaY = this.popupY + scaledTitleHeight;
        int buttonAreaHeight = this.popupHeight - scaledTitleHeight;
        // Clips drawing to everything below the title, so scrolled buttons cannot paint over it.
        context.method_44379(this.popupX, buttonAreaY,
                this.popupX + this.popupWidth, buttonAreaY + buttonAreaHeight);

        // Render buttons with scroll offset
        try {
            // Buttons are moved in place to their scrolled Y, so their positions stay shifted
            // until createButtons rebuilds them below.
            for (class_4185 button : this.regionButtons) {
                // Temporarily adjust button Y position for rendering
                int originalY = button.method_46427();
                int scrolledY = originalY - adjustedScrollOffset;
                button.method_46419(scrolledY);

                // Only render if button is fully visible
                if (scrolledY >= buttonAreaY
                        && scrolledY + button.method_25364() <= buttonAreaY
                                + buttonAreaHeight) {
                    button.method_25394(context, mouseX, mouseY, delta);
                }
            }
        } finally {
            // Runs in finally so the scissor is always popped, even if a button render throws.
            context.method_44380();
        }

        // Restore button positions (they will be recalculated on next
        // createButtons call)
        createButtons();

        // Draw scrollbar if needed
        if (this.totalContentHeight > this.popupHeight) {
            renderScrollbar(context, buttonAreaY, buttonAreaHeight, maxScroll,
                    adjustedScrollOffset);
        }
    }

    /**
     * Renders a scrollbar for the scrollable content area.
     */
    private void renderScrollbar(class_332 context, int areaY,
            int areaHeight, int maxScroll, int currentScroll) {
        int scrollbarWidth = scaleToSize3(6);
        int scrollbarX = this.popupX + this.popupWidth
                - scrollbarWidth - scaleToSize3(2);
        int scrollbarY = areaY;

        // Draw scrollbar track (background)
        context.method_25294(scrollbarX, scrollbarY, scrollbarX + scrollbarWidth,
                scrollbarY + areaHeight, 0x5A2A2624);

        if (maxScroll > 0) {
            // Calculate scrollbar thumb position and size
            double scrollRatio = (double)currentScroll / maxScroll;
            // The thumb is sized by the visible fraction, with a minimum of 20 base units. For
            // example, a 100-unit area showing half the content gives a 50-unit thumb.
            int thumbHeight = Math.max(scaleToSize3(20),
                    (int)(areaHeight
                            * ((double)this.popupHeight
                                    / this.totalContentHeight)));
            // scrollRatio runs from 0 to 1, so the thumb moves across the track length minus its
            // own height.
            int thumbY = scrollbarY + (int)(scrollRatio
                    * (areaHeight - thumbHeight));

            // Draw scrollbar thumb
            context.method_25294(scrollbarX, thumbY, scrollbarX + scrollbarWidth,
                    thumbY + thumbHeight, 0xCC907868);
        }
    }

    /**
     * Handles mouse clicks. Returns true if the click was handled.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible) {
            return false;
        }

        // Check if click is within the popup
        if (mouseX >= popupX && mouseX <= popupX + popupWidth
                && mouseY >= popupY && mouseY <= popupY + popupHeight) {

            // Adjust mouse Y coordinate for scrolling
            int adjustedScrollOffset = Math.max(0, Math.min(this.scrollOffset,
                    Math.max(0, totalContentHeight - popupHeight)));
            int buttonAreaY = popupY + scaleToSize3(TITLE_HEIGHT);

            // Check if click is on a button (accounting for scroll and create
            // a defensive copy to avoid ConcurrentModificationException)
            List<class_4185> buttonsCopy = new ArrayList<>(regionButtons);
            for (class_4185 regionButton : buttonsCopy) {
                // Adjust button position temporarily for click detection
                int originalY = regionButton.method_46427();
                // Shifts the button only for the hit test. It is put back on both paths so that
                // stored positions stay unscrolled.
                int scrolledY = originalY - adjustedScrollOffset;
                regionButton.method_46419(scrolledY);

                // Only the fully visible buttons that render draws take a click, so a button
                // scrolled under the title or past the bottom edge cannot be hit.
                if (scrolledY >= buttonAreaY && scrolledY + regionButton.method_25364() <= popupY + popupHeight
                        && regionButton.method_25402(mouseX, mouseY, button)) {
                    // Restore button position
                    regionButton.method_46419(originalY);
                    return true;
                }

                // Restore button position
                regionButton.method_46419(originalY);
            }

            // Click was inside popup but not on a button - consume it
            return true;
        }

        // Click was outside — treat as cancel.
        if (onCancel != null) {
            onCancel.run();
        }
        // Outside clicks are consumed as well, after the cancel callback runs.
        return true;
    }

    /**
     * Handles mouse scroll. Returns true if the scroll was handled.
     */
    public boolean mouseScrolled(double mouseX, double mouseY,
            double amount) {
        if (!visible) {
            return false;
        }

        // Check if scroll is within the popup
        if (mouseX >= popupX && mouseX <= popupX + popupWidth
                && mouseY >= popupY && mouseY <= popupY + popupHeight) {

            int maxScroll = Math.max(0, totalContentHeight - popupHeight);
            int scrollAmount = 20; // Pixels to scroll per wheel notch

            // A positive wheel amount scrolls up, 20 unscrolled units per notch, clamped to 0
            // through maxScroll.
            this.scrollOffset = (int)Math
                    .max(0, Math.min(this.scrollOffset
                            - (amount * scrollAmount), maxScroll));

            return true;
        }

        return false;
    }

    /**
     * Gets the popup bounds for click detection.
     */
    public boolean isPointInside(double x, double y) {
        return x >= popupX && x <= popupX + popupWidth && y >= popupY
                && y <= popupY + popupHeight;
    }
}
