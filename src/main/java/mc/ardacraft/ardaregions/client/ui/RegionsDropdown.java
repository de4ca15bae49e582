/*
 * A dropdown that is not itself a widget: callers draw it through renderTitle, renderHead and
 * renderList, and pass it mouse events through mouseClicked and mouseScrolled. Each of these
 * rebuilds the row list from buildAllItems, so scrollOffset and clicked rows index that combined
 * list. Picking a row stores it in selected, calls onSelect and closes the list. Hiding the
 * dropdown also closes it.
 */
package mc.ardacraft.ardaregions.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Dropdown option list with gated click and selection callbacks.
 *
 * @param <T> option value type
 */
public class RegionsDropdown<T> {
    private final class_327 textRenderer;
    private final class_2561 title;
    /**
     * Clamped to at least 1 in the constructor; caps how many rows the open list shows at once.
     */
    private final int maxVisibleOptions;

    private int x;
    private int y;
    private final int originalWidth;
    private final int originalHeight;

    private List<T> options = new ArrayList<>();
    private Function<T, class_2561> optionDisplay;
    private T selected;
    private Consumer<T> onSelect;

    private final boolean allowNull;

    private boolean expanded;
    /**
     * Index in the combined row list of the first visible row; reset to 0 whenever the list opens,
     * closes or gets new options.
     */
    private int scrollOffset;

    private boolean visible = true;

    public RegionsDropdown(class_327 textRenderer,
                      int x, int y, int width, int height,
                      class_2561 title,
                      List<T> options,
                       Function<T, class_2561> optionDisplay,
                       T selected, Consumer<T> onSelect,
                       boolean allowNull, int maxVisibleOptions) {
        this.textRenderer = textRenderer;
        this.x = x;
        this.y = y;
        this.originalWidth = width;
        this.originalHeight = height;
        this.title = title;
        // Copies the caller's list, so later changes to that list are not seen here; getOptions,
        // however, returns this internal copy.
        this.options = new ArrayList<>(options);
        this.optionDisplay = optionDisplay;
        this.selected = selected;
        this.onSelect = onSelect;
        this.allowNull = allowNull;
        this.maxVisibleOptions = Math.max(1, maxVisibleOptions);
        this.expanded = false;
        this.scrollOffset = 0;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return originalWidth;
    }

    public int getHeight() {
        return originalHeight;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            close();
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setOptions(List<T> newOptions) {
        this.options = new ArrayList<>(newOptions);
        // The selection and the expanded state are kept; only the scroll position resets.
        this.scrollOffset = 0;
    }

    public List<T> getOptions() {
        return options;
    }

    public void setSelected(T value) {
        this.selected = value;
    }

    public T getSelected() {
        return selected;
    }

    public void setOptionDisplay(Function<T, class_2561> optionDisplay) {
        this.optionDisplay = optionDisplay;
    }

    public void setOnSelect(Consumer<T> onSelect) {
        this.onSelect = onSelect;
    }

    public void close() {
        this.expanded = false;
        this.scrollOffset = 0;
    }

    public void open() {
        // A hidden dropdown cannot open, which together with setVisible keeps hidden dropdowns
        // collapsed.
        if (!visible) return;
        this.expanded = true;
        this.scrollOffset = 0;
    }

    public void toggle() {
        if (expanded) {
            close();
        } else {
            open();
        }
    }

    /** Options preceded by a {@code null} entry when "None" is allowed. */
    private List<T> buildAllItems() {
        List<T> all = new ArrayList<>();
        if (allowNull) {
            all.add(null);
        }
        all.addAll(options);
        return all;
    }

    public int getDropdownHeight() {
        if (!expanded) return 0;
        List<T> allItems = buildAllItems();
        // Height of the open list, 0 when collapsed: 6 rows with a cap of 4 and a row height of 20
        // gives 80.
        int visibleCount = Math.min(allItems.size(), maxVisibleOptions);
        return visibleCount * originalHeight;
    }

    public void renderTitle(class_332 context) {
        if (!visible) return;
        if (title == null || title.getString().isEmpty()) return;
        // Places the title above the head: with a 9-pixel font, titleY is y - 4 - 8 = y - 12.
        int titleY = y - textRenderer.field_2000 / 2 - 8;
        context.method_27535(textRenderer, title, x, titleY, RegionsUiTheme.SECTION_HEADER);
    }

    public void renderHead(class_332 context, int mouseX, int mouseY, float delta) {
        if (!visible) return;

        boolean hovered = mouseX >= x && mouseX <= x + originalWidth
            && mouseY >= y && mouseY <= y + originalHeight;
        int vHead = hovered ? RegionsUiTheme.BUTTON_HEAD_V_HOVER : RegionsUiTheme.BUTTON_HEAD_V_NORMAL;
        renderBox(context, x, y, selected, originalWidth, originalHeight, vHead);

        String arrow = expanded ? "▲" : "▼";
        int arrowX = x + originalWidth - textRenderer.method_1727(arrow) - 4;
        int arrowY = y + (originalHeight - textRenderer.field_2000) / 2;
        context.method_27535(textRenderer, class_2561.method_43470(arrow),
            arrowX, arrowY, RegionsUiTheme.FIELD_TEXT);
    }

    public void renderList(class_332 context, int mouseX, int mouseY, float delta) {
        if (!expanded || !visible) return;

        class_4587 matrices = context.method_51448();
        matrices.method_22903();
        // Pushes the list 100 forward in depth so it draws over widgets at lower depth; the pop at
        // the end restores the matrix.
        matrices.method_46416(0.0F, 0.0F, 100.0F);

        int baseY = y + originalHeight;
        List<T> allItems = buildAllItems();
        int totalItems = allItems.size();
        int visibleCount = Math.min(totalItems, maxVisibleOptions);

        for (int i = 0; i < visibleCount; i++) {
            int actualIndex = scrollOffset + i;
            if (actualIndex >= totalItems) break;
            T item = allItems.get(actualIndex);
            int rowY = baseY + i * originalHeight;
            boolean hovered = mouseX >= x && mouseX <= x + originalWidth
                && mouseY >= rowY && mouseY < rowY + originalHeight;
            // A null item matches only a null selection, which is the None row; other items match
            // by equals.
            boolean isSelected = (item == null && selected == null) || (item != null && item.equals(selected));

            int vRow = RegionsUiTheme.LIST_ROW_NORMAL_V;
            // Hover takes precedence over selection, so a hovered selected row shows the hover
            // offset.
            if (hovered) vRow = RegionsUiTheme.LIST_ROW_HOVER_V;
            else if (isSelected) vRow = RegionsUiTheme.LIST_ROW_SELECTED_V;

            renderBox(context, x, rowY, item, originalWidth, originalHeight, vRow);
        }

        matrices.method_22909();
    }

    private void renderBox(class_332 context, int bx, int by, T item, int width, int height, int v) {
        context.method_49697(RegionsGuiTextures.WIDGETS, bx, by, width, height,
            20, 4, 200, 20, 0, v);
        // The null item is always shown as the literal "None"; other items go through
        // optionDisplay.
        class_2561 display = item == null
            ? class_2561.method_43470("None")
            : optionDisplay.apply(item);
        int textX = bx + 4;
        int textY = by + (height - textRenderer.field_2000) / 2;
        context.method_27535(textRenderer, display, textX, textY, RegionsUiTheme.FIELD_TEXT);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0 is handled; other buttons neither toggle nor close an open list.
        if (!visible || button != 0) return false;

        if (mouseX >= x && mouseX < x + originalWidth
            && mouseY >= y && mouseY < y + originalHeight) {
            toggle();
            return true;
        }

        if (expanded) {
            int dropdownTop = y + originalHeight;
            List<T> allItems = buildAllItems();
            int totalItems = allItems.size();
            int visibleCount = Math.min(totalItems, maxVisibleOptions);
            int dropdownBottom = dropdownTop + visibleCount * originalHeight;

            // The bottom edge is exclusive, as in mouseScrolled, so a click exactly on it is outside
            // the visible rows.
            if (mouseX >= x && mouseX < x + originalWidth
                && mouseY >= dropdownTop && mouseY < dropdownBottom) {
                // Finds the row under the cursor: with dropdownTop 100, row height 20 and mouseY
                // 145, clickedIndex is 2; with scrollOffset 1, the item is at index 3 of the
                // combined list.
                int clickedIndex = (int) ((mouseY - dropdownTop) / originalHeight);
                int actualIndex = scrollOffset + clickedIndex;
                // An index outside the combined list leaves the list open and falls through to
                // return false.
                if (actualIndex >= 0 && actualIndex < totalItems) {
                    T item = allItems.get(actualIndex);
                    // selected is updated before onSelect runs, so getSelected inside the callback
                    // already returns the new item, which is null for the None row.
                    this.selected = item;
                    if (onSelect != null) {
                        onSelect.accept(item);
                    }
                    close();
                    return true;
                }
            } else {
                // A click outside both the head and the list while open closes the list but
                // returns false, leaving the click unhandled.
                close();
            }
        }

        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount) {
        if (!expanded || !visible) return false;

        int dropdownTop = y + originalHeight;
        List<T> allItems = buildAllItems();
        int totalItems = allItems.size();
        int visibleCount = Math.min(totalItems, maxVisibleOptions);
        int dropdownHeight = visibleCount * originalHeight;

        if (mouseX >= x && mouseX < x + originalWidth
            && mouseY >= dropdownTop && mouseY < dropdownTop + dropdownHeight) {
            // Scrolling stops when the last row reaches the bottom: 6 rows with 4 visible allow
            // offsets 0 to 2.
            int maxScrollOffset = Math.max(0, totalItems - visibleCount);
            // A zero amount over the list is still reported as handled, without moving.
            if (verticalAmount == 0) return true;
            // Scroll at least one row for small fractional amounts
            int delta = (int) Math.round(verticalAmount);
            if (delta == 0) {
                delta = verticalAmount > 0 ? 1 : -1;
            }
            // Positive amounts move toward the top. For example, 0.3 rounds to 0, is forced to 1
            // and lowers the offset by one. An amount of -2.6 rounds to -3 and raises the offset
            // by three, clamped to maxScrollOffset.
            scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset - delta));
            return true;
        }

        return false;
    }
}
