/*
 * A parent-region picker drawn on a RegionMapScreen, made of a field reading "Parent: " plus the
 * current choice and a list panel that opens directly below it. The host supplies candidate ids
 * through setAvailableParents, can reposition it, and forwards render, click and scroll events;
 * the field and the list are drawn by separate calls. A click on the field toggles the list, and a
 * click on a row stores that id, closes the list and runs the selection callback. Scrolling moves
 * a window of at most eight rows through the options, and labels are looked up in the client
 * region manager on every draw.
 */
package mc.ardacraft.ardaregions.client.screen.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.screen.RegionMapScreen;
import mc.ardacraft.ardaregions.data.Region;

import net.minecraft.class_2561;
import net.minecraft.class_332;

/**
 * Dropdown to pick a parent region (or none). Rendering and hit testing are fully owned by this
 * widget.
 */
public class ParentRegionDropdown {

    private static final int BG_COLOR = 0xFF101014;
    private static final int BORDER_COLOR = 0xFF6B5A45;
    private static final int TEXT_COLOR = 0xFFECE8E0;
    private static final int HOVER_HIGHLIGHT = 0x44FFFFFF;
    private static final int CHEVRON_COLOR = 0xFFC4BAB0;

    /**
     * Rows shown at once, each as tall as the field; longer option lists scroll.
     */
    private static final int MAX_VISIBLE_ROWS = 8;

    private final RegionMapScreen screen;
    private int x, y;
    private final int width;
    private final int height;
    private boolean visible;
    private boolean open;
    private final List<String> optionIds = new ArrayList<>();
    /**
     * Null means no parent; a null entry in optionIds is the "(None)" row and matches a null
     * selection.
     */
    private String selectedParentId;
    private Runnable onSelectionChanged;
    /**
     * Index of the first shown option, clamped wherever it is used to 0..size-MAX_VISIBLE_ROWS.
     */
    private int listScroll;

    public ParentRegionDropdown(RegionMapScreen screen, int x, int y, int width, int height) {
        this.screen = screen;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        // Hiding also closes the list, so the panel cannot stay open behind a hidden field.
        if (!visible) {
            this.open = false;
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setOnSelectionChanged(Runnable onSelectionChanged) {
        this.onSelectionChanged = onSelectionChanged;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * A null list leaves no options, and scroll resets because the old offset may exceed the new
     * list; the current selection is kept even if it is no longer listed.
     */
    public void setAvailableParents(java.util.List<String> ids) {
        optionIds.clear();
        if (ids != null) {
            optionIds.addAll(ids);
        }
        this.listScroll = 0;
    }

    public void setSelectedParentId(String id) {
        this.selectedParentId = id;
    }

    public String getSelectedParentId() {
        return selectedParentId;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        this.open = false;
    }

    public void toggle() {
        // Ignored while hidden; opening always starts at the first option.
        if (!this.visible) {
            return;
        }
        this.open = !this.open;
        if (this.open) {
            this.listScroll = 0;
        }
    }

    /**
     * Null gives "(None)", an id with no region gives the id itself, and a region with a null or
     * empty name also falls back to its id.
     */
    private String labelFor(String id) {
        if (id == null) {
            return "(None)";
        }
        java.util.Map<String, Region> map = ArdaRegionsClient.getRegionManager().getRegionsMap();
        Region r = map.get(id);
        if (r == null) {
            return id;
        }
        String n = r.getName();
        return (n != null && !n.isEmpty()) ? n : id;
    }

    /**
     * Panel height in pixels, zero when closed, e.g. 12 options at height 14 give 8 * 14 = 112.
     */
    public int getDropdownHeight() {
        if (!open) {
            return 0;
        }
        int rows = Math.min(optionIds.size(), MAX_VISIBLE_ROWS);
        return rows * height;
    }

    private void drawFieldChrome(class_332 context, int bx, int by, int bw, int bh) {
        // Fills the box, then draws four one-pixel borders inside its bounds.
        context.method_25294(bx, by, bx + bw, by + bh, BG_COLOR);
        int edge = BORDER_COLOR;
        context.method_25294(bx, by, bx + bw, by + 1, edge);
        context.method_25294(bx, by + bh - 1, bx + bw, by + bh, edge);
        context.method_25294(bx, by, bx + 1, by + bh, edge);
        context.method_25294(bx + bw - 1, by, bx + bw, by + bh, edge);
    }

    /** List panel: background with left, right and bottom borders only. */
    private void drawListPanelChrome(class_332 context, int lx, int ly, int lw, int lh) {
        // The top edge is left out; the field's bottom border sits just above the panel.
        context.method_25294(lx, ly, lx + lw, ly + lh, BG_COLOR);
        int edge = BORDER_COLOR;
        context.method_25294(lx, ly, lx + 1, ly + lh, edge);
        context.method_25294(lx + lw - 1, ly, lx + lw, ly + lh, edge);
        context.method_25294(lx, ly + lh - 1, lx + lw, ly + lh, edge);
    }

    public void renderButton(class_332 context, int mouseX, int mouseY, float delta) {
        if (!visible) {
            return;
        }
        drawFieldChrome(context, x, y, width, height);

        String label = "Parent: " + labelFor(selectedParentId);
        boolean hover = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        // The label turns gold while the pointer is over the field.
        int textCol = hover ? 0xFFF2AC00 : TEXT_COLOR;
        int fy = screen.getTextRenderer().field_2000;
        String chevron = "\u25BC";
        int chevronW = screen.getTextRenderer().method_1727(chevron);
        // Space left for the label after 4 px padding on each side, the chevron and a 6 px gap,
        // e.g. width 120 with a 6 px chevron leaves 104.
        int textMax = width - 8 - chevronW - 6;
        String shown = label;
        if (screen.getTextRenderer().method_1727(label) > textMax) {
            String ellipsis = "\u2026";
            int ew = screen.getTextRenderer().method_1727(ellipsis);
            int avail = Math.max(0, textMax - ew);
            // Binary search for the longest prefix that fits before the ellipsis
            int lo = 0;
            int hi = label.length();
            while (lo < hi) {
                // Rounding mid up guarantees progress when lo + 1 == hi; lo always names a prefix
                // that fits, starting from the empty prefix, so the loop ends at the longest one.
                int mid = (lo + hi + 1) / 2;
                if (screen.getTextRenderer().method_1727(label.substring(0, mid)) <= avail) {
                    lo = mid;
                } else {
                    hi = mid - 1;
                }
            }
            shown = label.substring(0, lo) + ellipsis;
        }
        // Centres the text vertically using the font's line height.
        int textY = y + (height - fy) / 2;
        context.method_27535(screen.getTextRenderer(), class_2561.method_43470(shown), x + 4, textY, textCol);
        context.method_27535(screen.getTextRenderer(), class_2561.method_43470(chevron), x + width - 4 - chevronW, textY, CHEVRON_COLOR);
    }

    public void renderDropdownList(class_332 context, int mouseX, int mouseY, float delta) {
        if (!visible || !open || optionIds.isEmpty()) {
            return;
        }

        int dropY = y + height;
        int visibleCount = Math.min(optionIds.size(), MAX_VISIBLE_ROWS);
        int dropH = visibleCount * height;
        int fy = screen.getTextRenderer().field_2000;
        drawListPanelChrome(context, x, dropY, width, dropH);

        // Clamps the scroll so the window never runs past the end, e.g. 10 options with listScroll
        // 5 start at index 2 and show indices 2 through 9.
        int start = Math.max(0, Math.min(listScroll, optionIds.size() - visibleCount));
        for (int i = 0; i < visibleCount; i++) {
            int idx = start + i;
            if (idx >= optionIds.size()) {
                break;
            }
            String id = optionIds.get(idx);
            int rowY = dropY + i * height;
            boolean rowHover = mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + height;
            if (rowHover) {
                context.method_25294(x, rowY, x + width, rowY + height, HOVER_HIGHLIGHT);
            }
            String text = labelFor(id);
            // Null-safe match so the "(None)" row highlights when no parent is selected.
            boolean sel = (id == null && selectedParentId == null)
                    || (id != null && id.equals(selectedParentId));
            int col = sel ? 0xFFF2AC00 : TEXT_COLOR;
            context.method_27535(screen.getTextRenderer(), class_2561.method_43470(text), x + 4, rowY + (height - fy) / 2, col);
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || button != 0) {
            return false;
        }
        // The field is tested first, so clicking it while the list is open closes the list.
        if (mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height) {
            toggle();
            return true;
        }
        if (open) {
            int dropY = y + height;
            int visibleCount = Math.min(optionIds.size(), MAX_VISIBLE_ROWS);
            int dropH = visibleCount * height;
            if (mouseX >= x && mouseX < x + width && mouseY >= dropY && mouseY < dropY + dropH) {
                // Row from the offset below the field, e.g. height 14 and a click 30 px down gives
                // row 2; the start index matches the one used when drawing.
                int rel = (int) (mouseY - dropY);
                int row = rel / height;
                int start = Math.max(0, Math.min(listScroll, optionIds.size() - visibleCount));
                int idx = start + row;
                if (idx >= 0 && idx < optionIds.size()) {
                    selectedParentId = optionIds.get(idx);
                    open = false;
                    if (onSelectionChanged != null) {
                        onSelectionChanged.run();
                    }
                }
                // Any click inside the panel is consumed, even one that maps to no option.
                return true;
            }
            // A click elsewhere closes the list but returns false so other widgets still receive
            // it.
            open = false;
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!open) {
            return false;
        }
        // Short lists never scroll and leave the event unconsumed.
        if (optionIds.size() <= MAX_VISIBLE_ROWS) {
            return false;
        }
        int maxScroll = Math.max(0, optionIds.size() - MAX_VISIBLE_ROWS);
        // Positive vertical amounts move toward the top, one option per unit, and the cast
        // truncates fractions toward zero, e.g. 12 options give maxScroll 4, and listScroll 0 with
        // amount -1 becomes 1.
        listScroll = (int) Math.max(0, Math.min(maxScroll, listScroll - verticalAmount));
        return true;
    }
}
