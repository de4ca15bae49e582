/*
 * Draws a one-line field showing the prefix and the selected label, and, when open, a list of up
 * to eight rows painted just below it. The caller draws the field with renderButton, then calls
 * renderDropdownList afterwards, and forwards clicks and wheel scrolls to it. toggle opens the
 * list and fires onOpened, and a row click stores that index, closes the list and passes the index
 * to onSelect. selectedIndex is clamped into range whenever labels exist, and listScroll picks
 * which window of rows the open list shows.
 */
package mc.ardacraft.ardaregions.client.screen.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import mc.ardacraft.ardaregions.client.screen.RegionMapScreen;

import net.minecraft.class_2561;
import net.minecraft.class_332;

/**
 * Region-screen dropdown: full-width field + row list that matches map UI
 * (dark chrome, theme text colors).
 */
public final class StyledStringDropdown {

	/**
	 * Caps both the list's drawn height and how many labels show at once; beyond this count
	 * listScroll shifts the visible window.
	 */
	private static final int MAX_VISIBLE_ROWS = 8;

	private final RegionMapScreen screen;
	private int x;
	private int y;
	private final int width;
	private final int height;

	private boolean visible = true;
	private boolean open;
	private boolean active = true;
	private String prefix = "";
	private final List<String> rowLabels = new ArrayList<>();
	/**
	 * While the list is empty a raw value may be stored here; setRowLabels clamps it once labels
	 * arrive, so currentLineText never reads past the end.
	 */
	private int selectedIndex;
	/**
	 * Index of the first row shown in the open list; reset to 0 on opening and on new labels.
	 */
	private int listScroll;
	private IntConsumer onSelect;
	private Consumer<StyledStringDropdown> onOpened;

	public StyledStringDropdown(RegionMapScreen screen, int x, int y, int width, int height) {
		this.screen = screen;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		if (!visible) {
			this.open = false;
		}
	}

	public void setActive(boolean active) {
		this.active = active;
		if (!active) {
			this.open = false;
		}
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix != null ? prefix : "";
	}

	public void setOnSelect(IntConsumer onSelect) {
		this.onSelect = onSelect;
	}

	/** Called each time the dropdown opens (e.g. to populate row labels). */
	public void setOnOpened(Consumer<StyledStringDropdown> onOpened) {
		this.onOpened = onOpened;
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

	public void setRowLabels(List<String> labels) {
		rowLabels.clear();
		if (labels != null) {
			rowLabels.addAll(labels);
		}
		// New labels restart at the top, and the old selection is kept where possible: index 5
		// with 3 new labels becomes 2.
		listScroll = 0;
		if (!rowLabels.isEmpty()) {
			selectedIndex = Math.max(0, Math.min(selectedIndex, rowLabels.size() - 1));
		} else {
			selectedIndex = 0;
		}
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		if (!rowLabels.isEmpty()) {
			this.selectedIndex = Math.max(0, Math.min(this.selectedIndex, rowLabels.size() - 1));
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public boolean isOpen() {
		return open;
	}

	public void close() {
		this.open = false;
	}

	public void toggle() {
		if (!visible || !active) {
			return;
		}
		boolean wasOpen = open;
		this.open = !this.open;
		// Opening resets the scroll, then runs onOpened, which can replace the labels through
		// setRowLabels before the list is next drawn.
		if (this.open) {
			listScroll = 0;
			if (!wasOpen && onOpened != null) {
				onOpened.accept(this);
			}
		}
	}

	/** Extra pixels below the control when open (for clipping with caller). */
	public int getDropdownHeight() {
		if (!open) {
			return 0;
		}
		// Example: 12 labels at height 20 give 8 rows, so 160 pixels; with no labels this is 0.
		int rows = Math.min(rowLabels.size(), MAX_VISIBLE_ROWS);
		return rows * height;
	}

	private void drawFieldChrome(class_332 context, int bx, int by, int bw, int bh) {
		context.method_25294(bx, by, bx + bw, by + bh, 0xFF101014);
		int edge = 0xFF6B5A45;
		context.method_25294(bx, by, bx + bw, by + 1, edge);
		context.method_25294(bx, by + bh - 1, bx + bw, by + bh, edge);
		context.method_25294(bx, by, bx + 1, by + bh, edge);
		context.method_25294(bx + bw - 1, by, bx + bw, by + bh, edge);
	}

	private void drawListPanelChrome(class_332 context, int lx, int ly, int lw, int lh) {
		context.method_25294(lx, ly, lx + lw, ly + lh, 0xFF101014);
		int edge = 0xFF6B5A45;
		context.method_25294(lx, ly, lx + 1, ly + lh, edge);
		context.method_25294(lx + lw - 1, ly, lx + lw, ly + lh, edge);
		context.method_25294(lx, ly + lh - 1, lx + lw, ly + lh, edge);
	}

	private String currentLineText() {
		if (rowLabels.isEmpty()) {
			// With no labels the field shows the prefix and an em dash, so rowLabels.get is never
			// reached on an empty list.
			return prefix + " \u2014";
		}
		return prefix + " " + rowLabels.get(selectedIndex);
	}

	public void renderButton(class_332 context, int mouseX, int mouseY, float delta) {
		if (!visible) {
			return;
		}
		drawFieldChrome(context, x, y, width, height);
		String label = currentLineText();
		boolean hover = active && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
		int textCol;
		if (!active) {
			textCol = 0xFFC4BAB0;
		} else if (hover) {
			textCol = 0xFFF2AC00;
		} else {
			textCol = 0xFFECE8E0;
		}
		int fy = screen.getTextRenderer().field_2000;
		String chevron = "\u25bc";
		int chevronW = screen.getTextRenderer().method_1727(chevron);
		// Text room is the width minus 4 pixels of inset on each side, the chevron, and a 6 pixel
		// gap before it.
		int textMax = width - 8 - chevronW - 6;
		String shown = label;
		if (screen.getTextRenderer().method_1727(label) > textMax) {
			String ellipsis = "\u2026";
			int ew = screen.getTextRenderer().method_1727(ellipsis);
			int avail = Math.max(0, textMax - ew);
			int lo = 0;
			int hi = label.length();
			// Binary search for the longest leading substring whose width fits avail; mid rounds
			// up so setting lo to mid always moves forward. If 10 characters fit and 11 do not, lo
			// ends at 10 and the ellipsis follows them.
			while (lo < hi) {
				int mid = (lo + hi + 1) / 2;
				if (screen.getTextRenderer().method_1727(label.substring(0, mid)) <= avail) {
					lo = mid;
				} else {
					hi = mid - 1;
				}
			}
			shown = label.substring(0, lo) + ellipsis;
		}
		// Centres one line of font height fy inside the field.
		int textY = y + (height - fy) / 2;
		context.method_27535(screen.getTextRenderer(), class_2561.method_43470(shown), x + 4, textY, textCol);
		context.method_27535(screen.getTextRenderer(), class_2561.method_43470(chevron), x + width - 4 - chevronW, textY, active ? 0xFFC4BAB0 : 0xFFC4BAB0);
	}

	/** Draw expanded list under the button (call last so it paints above other dropdowns). */
	public void renderDropdownList(class_332 context, int mouseX, int mouseY, float delta) {
		if (!visible || !open || rowLabels.isEmpty()) {
			return;
		}
		int dropY = y + height;
		int visibleCount = Math.min(rowLabels.size(), MAX_VISIBLE_ROWS);
		int dropH = visibleCount * height;
		int fy = screen.getTextRenderer().field_2000;
		drawListPanelChrome(context, x, dropY, width, dropH);
		// Clamps the scroll so the last window ends on the final label: 10 labels, 8 visible and
		// listScroll 5 give start 2, showing rows 2 to 9.
		int start = Math.max(0, Math.min(listScroll, rowLabels.size() - visibleCount));
		for (int i = 0; i < visibleCount; i++) {
			int idx = start + i;
			if (idx >= rowLabels.size()) {
				break;
			}
			String text = rowLabels.get(idx);
			int rowY = dropY + i * height;
			boolean rowHover = mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + height;
			if (rowHover) {
				context.method_25294(x, rowY, x + width, rowY + height, 0x44FFFFFF);
			}
			boolean sel = idx == selectedIndex;
			int col = sel ? 0xFFF2AC00 : 0xFFECE8E0;
			context.method_27535(screen.getTextRenderer(), class_2561.method_43470(text), x + 4, rowY + (height - fy) / 2, col);
		}
	}

	/**
	 * @return true if this dropdown consumed the click (button or list); false if it should fall through to the map.
	 */
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Only button 0 is handled; a hidden or inactive dropdown lets every click fall through.
		if (!visible || !active || button != 0) {
			return false;
		}
		if (mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height) {
			toggle();
			return true;
		}
		if (open) {
			int dropY = y + height;
			int visibleCount = Math.min(rowLabels.size(), MAX_VISIBLE_ROWS);
			int dropH = visibleCount * height;
			if (mouseX >= x && mouseX < x + width && mouseY >= dropY && mouseY < dropY + dropH) {
				// Maps the click to a row: with height 20, a click 45 pixels below dropY is row 2,
				// offset by start.
				int rel = (int)(mouseY - dropY);
				int row = rel / height;
				int start = Math.max(0, Math.min(listScroll, rowLabels.size() - visibleCount));
				int idx = start + row;
				if (idx >= 0 && idx < rowLabels.size()) {
					selectedIndex = idx;
					open = false;
					if (onSelect != null) {
						onSelect.accept(idx);
					}
				}
				return true;
			}
			// A click elsewhere closes the list but returns false, so the map still receives it.
			open = false;
		}
		return false;
	}

	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		// Scrolling applies only while open with more labels than fit; otherwise the event is left
		// to the caller.
		if (!open || rowLabels.size() <= MAX_VISIBLE_ROWS) {
			return false;
		}
		int maxScroll = Math.max(0, rowLabels.size() - MAX_VISIBLE_ROWS);
		// Each wheel unit moves one row, a positive amount moving toward the top: listScroll 3
		// with amount 1 becomes 2, bounded to 0 through labels minus 8.
		listScroll = (int)Math.max(0, Math.min(maxScroll, listScroll - verticalAmount));
		return true;
	}

	public boolean isMouseOverControlOrList(double mouseX, double mouseY) {
		if (!visible) {
			return false;
		}
		if (mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height) {
			return true;
		}
		if (open) {
			// getDropdownHeight is 0 for an empty list, so only the field itself then counts as
			// covered.
			int dropH = getDropdownHeight();
			int dropY = y + height;
			return mouseX >= x && mouseX < x + width && mouseY >= dropY && mouseY < dropY + dropH;
		}
		return false;
	}
}
