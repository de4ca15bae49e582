// Stand-in for Minecraft 1.20.1's EntryListWidget (not the real game): a scrolling list of rows of
// equal height between its top and bottom. Rows start 4 pixels below the top, moved up by the
// scroll amount; a click on a row goes to that entry (which becomes the focused entry), and the
// wheel scrolls by half a row per notch, kept within the content.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class class_350<E extends class_350.class_351<E>> extends class_362 implements class_4068, class_6379 {
    /** Space above the first row and below the last one. */
    private static final int PADDING = 4;

    /** EntryListWidget.itemHeight */
    protected final int field_22741;
    /** EntryListWidget.width */
    protected int field_22742;

    private final List<E> entries = new ArrayList<>();
    private int top;
    private int bottom;
    private int left;
    private double scrollAmount;

    /** The client and the height are not needed by the stand-in: the list lies between top and bottom. */
    public class_350(class_310 client, int width, int height, int top, int bottom, int itemHeight) {
        this.field_22742 = width;
        this.top = top;
        this.bottom = bottom;
        this.field_22741 = itemHeight;
        this.left = 0;
    }

    /** ParentElement.children */
    @Override
    public List<E> method_25396() {
        return entries;
    }

    /** EntryListWidget.getFocused: the focused entry. */
    @SuppressWarnings("unchecked")
    @Nullable
    public E method_25336() {
        return (E) super.method_25399();
    }

    /** EntryListWidget.clearEntries */
    protected void method_25339() {
        entries.clear();
        method_25395(null);
        setScroll(scrollAmount);
    }

    /** EntryListWidget.addEntry: returns the new entry's index. */
    protected int method_25321(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    /** EntryListWidget.setLeftPos */
    public void method_25333(int left) {
        this.left = left;
    }

    /** EntryListWidget.getRowLeft */
    public int method_25342() {
        // Rows start at the list's left edge here; the game centres them at left + width / 2 -
        // getRowWidth() / 2 + 2.
        return left;
    }

    /** EntryListWidget.getRowWidth */
    public int method_25322() {
        return field_22742;
    }

    /** EntryListWidget.getRowTop */
    protected int method_25337(int index) {
        return top + PADDING - (int) scrollAmount + index * field_22741;
    }

    /** EntryListWidget.getScrollAmount */
    public double method_25341() {
        return scrollAmount;
    }

    private void setScroll(double amount) {
        // Padding counts below the last row too, so this exceeds the game's limit by 4: ten
        // 20-high rows in a 100-high list give 108 here and 104 in the game.
        int maxScroll = Math.max(0, entries.size() * field_22741 + 2 * PADDING - (bottom - top));
        scrollAmount = Math.max(0, Math.min(amount, maxScroll));
    }

    @Nullable
    private E entryAt(double mouseX, double mouseY) {
        if (mouseX < method_25342() || mouseX >= method_25342() + method_25322() || mouseY < top || mouseY >= bottom) {
            return null;
        }
        double offset = mouseY - top - PADDING + (int) scrollAmount;
        if (offset < 0) {
            return null;
        }
        int index = (int) (offset / field_22741);
        return index < entries.size() ? entries.get(index) : null;
    }

    /** Element.isMouseOver: inside the list's area. */
    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return mouseX >= left && mouseX < left + field_22742 && mouseY >= top && mouseY < bottom;
    }

    /** Element.mouseClicked: the entry under the cursor takes it and becomes focused. */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        E entry = entryAt(mouseX, mouseY);
        if (entry != null && entry.method_25402(mouseX, mouseY, button)) {
            method_25395(entry);
            return true;
        }
        return false;
    }

    /** Element.mouseScrolled: half a row per notch, within the content. */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        setScroll(scrollAmount - amount * field_22741 / 2.0);
        return true;
    }

    /** EntryListWidget.renderBackground: nothing by default. */
    protected void method_25325(class_332 context) {
    }

    /** Drawable.render: the background, then every row inside the list's area. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25325(context);
        E hovered = method_25405(mouseX, mouseY) ? entryAt(mouseX, mouseY) : null;
        for (int i = 0; i < entries.size(); i++) {
            int rowTop = method_25337(i);
            int rowBottom = rowTop + field_22741;
            if (rowBottom >= top && rowTop <= bottom) {
                E entry = entries.get(i);
                entry.method_25343(context, i, rowTop, method_25342(), method_25322(), field_22741 - 4, mouseX, mouseY,
                        entry == hovered, delta);
            }
        }
    }

    /** EntryListWidget.Entry */
    public abstract static class class_351<E extends class_351<E>> implements class_364 {
        private boolean focused;

        /** EntryListWidget.Entry.render */
        public abstract void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                int mouseX, int mouseY, boolean hovered, float tickDelta);

        /** Element.setFocused */
        @Override
        public void method_25365(boolean focused) {
            this.focused = focused;
        }

        /** Element.isFocused */
        @Override
        public boolean method_25370() {
            return focused;
        }
    }
}
