/*
 * Builds the left-hand panel of the region map screen: a titled, searchable, scrollable tree of
 * regions whose rows either select and pan to a region or expand and collapse its children.
 * refreshRegions rebuilds every row from the region manager. With an empty search it follows the
 * expanded set; otherwise it shows the matches plus their ancestors, and the search field's change
 * listener calls it on every edit. Layout is recomputed from originalTop, originalBottom and the
 * parent's left margin on each draw, click and tick, with sizes scaled to look as they do at GUI
 * scale 3. The parent screen forwards clicks, keys, characters and ticks through the public hooks,
 * and renderPanelBackground has to be drawn before renderContent, or its fill would cover the
 * rows.
 */
package mc.ardacraft.ardaregions.client.screen.widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.screen.RegionMapScreen;
import mc.ardacraft.ardaregions.data.Region;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4265;
import net.minecraft.class_6379;

import org.jetbrains.annotations.Nullable;

public class RegionListWidget extends class_4265<RegionListWidget.RegionEntry> {
    private final RegionMapScreen parent;
    /**
     * Region id to its current row. It is cleared and refilled on every refresh, so rows from an
     * earlier refresh are dropped.
     */
    private final Map<String, RegionEntry> entryMap = new HashMap<>();
    /**
     * Ids whose children are listed while the search is empty. Only arrow clicks change it, so it
     * survives refreshes and search edits.
     */
    private final Set<String> expandedRegions = new HashSet<>();

    private static final int PADDING = 8;
    private static final int ARROW_WIDTH = 12;
    private static final int INDENT_STEP = 0;
    private static final int PANEL_MARGIN = 0;


    // Factor care aduce dimensiunile la aspectul scalei GUI 3, indiferent de scala curentă
    private double getScaleAdjustment() {
        // Example: at GUI scale 2 the factor is 3.0 / 2 = 1.5, so a size of 20 becomes 30 pixels;
        // at scale 3 it is 1.
        double actualScale = parent.getClient().method_22683().method_4495();
        return 3.0 / actualScale;
    }

    private int scaleToSize3(int value) {
        // The cast truncates toward zero: 14 at scale 4 is 14 * 0.75 = 10.5, which becomes 10.
        return (int) (value * getScaleAdjustment());
    }

    // Textul titlului începe după iconița busolei
    private int regionsTitleTextX(int panelX) {
        // At scale 3 the title text starts 14 + 4 = 18 pixels right of panelX.
        return panelX + scaleToSize3(14) + scaleToSize3(4);
    }

    private void drawRegionsTitleWithCompass(class_332 context, class_327 textRenderer, int panelX, int titleY) {
        final float scale = 0.62f;
        // The push and pop around the translate and scale confine the 0.62 shrink and the z offset
        // of 200 to the icon, so the label after it is drawn at normal size.
        context.method_51448().method_22903();
        context.method_51448().method_46416(panelX, titleY - 1.0f, 200.0f);
        context.method_51448().method_22905(scale, scale, 1.0f);
        context.method_51427(new class_1799(class_1802.field_8251), 0, 0);
        context.method_51448().method_22909();
        context.method_27535(textRenderer, class_2561.method_43470("Regions"), regionsTitleTextX(panelX), titleY, -873472);
    }

    /**
     * Panel bounds as passed in. The inherited list top is pushed down by the header and search
     * band, so panel drawing and the click hit test use these instead.
     */
    private final int originalTop;
    private final int originalBottom;
    private final class_342 regionSearchField;
    /**
     * Right edge for row content and highlights. renderContent writes it on each pass before
     * drawing rows, narrowing it when a scrollbar lane is needed.
     */
    private int listRowClipRightX;

    /**
     * The list top is placed below the header and search band: at scale 3 with top 10 it is 10 +
     * 28 + 27 = 65, and rows are 20 tall. The search field is created at 0,0 and positioned later
     * by layoutSearchFieldForInteraction.
     */
    public RegionListWidget(RegionMapScreen parent, int width, int height, int top, int bottom) {
        // Lista începe sub antetul "Regions" și sub banda de căutare
        super(parent.getClient(), width, height,
                top + listHeaderHeight(parent) + searchBandHeight(parent),
                bottom,
                (int) (20 * (3.0 / parent.getClient().method_22683().method_4495())));
        this.parent = parent;
        this.originalTop = top;
        this.originalBottom = bottom;

        this.method_25333(0); // Aliniază la stânga

        int searchH = searchFieldHeight(parent);
        this.regionSearchField = new class_342(parent.getTextRenderer(), 0, 0, width, searchH, class_2561.method_43470(""));
        this.regionSearchField.method_1880(128);
        this.regionSearchField.method_1888(true);
        this.regionSearchField.method_47404(class_2561.method_43470("Search regions…"));
        // Every text change rebuilds the list, so each typed character filters at once.
        this.regionSearchField.method_1863(s -> this.refreshRegions());

        // This has to come after the field exists, because refreshRegions reads its text.
        this.refreshRegions();
    }

    /**
     * These helpers compute the scale factor inline because they run inside the super(...)
     * arguments, before parent is stored, so the instance method scaleToSize3 can't be used yet.
     */
    private static int listHeaderHeight(RegionMapScreen parent) {
        return (int) (28 * (3.0 / parent.getClient().method_22683().method_4495()));
    }

    /**
     * Used both for the field's own height and, in renderContent, to place the list area below the
     * field.
     */
    private static int searchFieldHeight(RegionMapScreen parent) {
        return (int) (20 * (3.0 / parent.getClient().method_22683().method_4495()));
    }

    private static int searchBandHeight(RegionMapScreen parent) {
        return (int) (27 * (3.0 / parent.getClient().method_22683().method_4495()));
    }

    public void tickSearchField() {
        // The field is repositioned before ticking so its bounds follow the current scale and
        // panel width.
        layoutSearchFieldForInteraction();
        regionSearchField.method_1865();
    }

    public class_342 getSearchField() {
        return regionSearchField;
    }

    public void blurSearchFieldOnly() {
        // Clears only the field's own focus; unlike the click handler below, the screen-level
        // focus is left to the caller.
        regionSearchField.method_25365(false);
    }

    public boolean keyPressedSearchField(int keyCode, int scanCode, int modifiers) {
        // Both forwarders return whether the field consumed the input, so the caller can fall back
        // to other handling.
        return regionSearchField.method_25404(keyCode, scanCode, modifiers);
    }

    public boolean charTypedSearchField(char chr, int modifiers) {
        return regionSearchField.method_25400(chr, modifiers);
    }

    /** Click în zona panoului listei (titlu, căutare sau listă). */
    public boolean handleListPanelMouseClicked(double mouseX, double mouseY, int button) {
        int panelRight = parent.getLeftMargin();
        // Bounds are inclusive: x from 0 to the parent's left margin, y over the original panel.
        // Clicks outside return false so the parent can route them elsewhere.
        if (mouseX < 0 || mouseX > panelRight || mouseY < originalTop || mouseY > originalBottom) {
            return false;
        }
        // The field is repositioned first so the hit test uses the same bounds that were drawn.
        layoutSearchFieldForInteraction();
        if (regionSearchField.method_25405(mouseX, mouseY)) {
            regionSearchField.method_25402(mouseX, mouseY, button);
            parent.applyScreenKeyboardFocus(regionSearchField);
            return true;
        }
        // A click elsewhere in the panel takes focus off the field, locally and at screen level if
        // the screen held it there, then goes to the inherited list handling, which reaches the
        // row entries.
        regionSearchField.method_25365(false);
        if (parent.isSearchFieldKeyboardFocused()) {
            parent.applyScreenKeyboardFocus(null);
        }
        return this.method_25402(mouseX, mouseY, button);
    }

    private void layoutSearchFieldForInteraction() {
        int panelX = 0;
        int panelY = originalTop;
        int maxPanelWidth = parent.getLeftMargin();
        int rightMargin = scaleToSize3(4);
        int calculatedWidth = this.field_22742 + scaleToSize3(10);
        // The same panel-width formula appears in renderPanelBackground and renderContent; all
        // three have to change together. Example at scale 3 with width 200 and left margin 180:
        // 210 is capped to 176, giving searchX 4 and searchW 168.
        int panelWidth = Math.min(calculatedWidth, maxPanelWidth - rightMargin);

        int scaledTitleOffset = scaleToSize3(12);
        int scaledDividerOffset = scaleToSize3(10);

        // Câmpul de căutare stă imediat sub linia despărțitoare a titlului
        int titleY = panelY + scaledTitleOffset;
        int dividerY = titleY + scaledDividerOffset;
        // At scale 3 the field sits at originalTop + 12 + 10 + 3 = originalTop + 25.
        int searchY = dividerY + scaleToSize3(3);

        int searchX = panelX + scaleToSize3(4);
        int searchW = panelWidth - scaleToSize3(8);

        regionSearchField.method_46421(searchX);
        regionSearchField.method_46419(searchY);
        regionSearchField.method_25358(searchW);
    }

    @Override
    protected void method_25325(class_332 context) {
        // Desenăm direct în renderPanelBackground / renderContent cu dimensiunile corecte
    }

    public void renderPanelBackground(class_332 context) {
        int panelX = 0;
        int panelY = originalTop;
        int maxPanelWidth = parent.getLeftMargin();
        int rightMargin = scaleToSize3(4);
        int calculatedWidth = this.field_22742 + scaleToSize3(10);
        int panelWidth = Math.min(calculatedWidth, maxPanelWidth - rightMargin);
        // The fill covers the whole original height, including the title and search band, not just
        // the list area.
        int panelHeight = originalBottom - originalTop;
        context.method_25294(panelX, panelY, panelX + panelWidth, panelY + panelHeight, -602532846);
    }

    /**
     * Draw order is divider, title and field, then the clipped rows, then the divider and title
     * again with the scrollbar on top.
     */
    public void renderContent(class_332 context, int mouseX, int mouseY, float delta) {
        int panelX = 0;
        int panelY = originalTop;
        int maxPanelWidth = parent.getLeftMargin();
        int rightMargin = scaleToSize3(4);
        int calculatedWidth = this.field_22742 + scaleToSize3(10);
        int panelWidth = Math.min(calculatedWidth, maxPanelWidth - rightMargin);
        int panelHeight = originalBottom - originalTop;

        class_327 textRenderer = parent.getTextRenderer();
        int scaledTitleOffset = scaleToSize3(12);
        int scaledDividerOffset = scaleToSize3(10);
        int titleY = panelY + scaledTitleOffset;
        int dividerY = titleY + scaledDividerOffset;
        int dividerRightMargin = scaleToSize3(8);
        context.method_25294(panelX, dividerY, panelX + panelWidth - dividerRightMargin, dividerY + 1, -9741755);

        drawRegionsTitleWithCompass(context, textRenderer, panelX, titleY);

        layoutSearchFieldForInteraction();
        regionSearchField.method_25394(context, mouseX, mouseY, delta);

        int searchY = dividerY + scaleToSize3(3);
        int searchH = searchFieldHeight(parent);
        int listAreaY = searchY + searchH + scaleToSize3(4);
        // Example at scale 3 with panel top 0 and height 400: listAreaY is 25 + 20 + 4 = 49 and
        // listAreaHeight is 351.
        int listAreaHeight = panelHeight - (listAreaY - panelY);

        // Rezervă loc pentru bara de scroll doar când conținutul nu încape
        int entryCount = method_25396().size();
        // Content height counts rows only. Example: 20 rows of 20 is 400 against 351, so
        // maxListScroll is 49 and 6 + 4 + 2 = 12 pixels are reserved, clipping rows at panelWidth
        // - 12.
        int totalListContentHeight = entryCount * field_22741;
        int maxListScroll = Math.max(0, totalListContentHeight - listAreaHeight);
        int scrollbarLaneReserve = 0;
        if (maxListScroll > 0) {
            int scrollbarWidth = scaleToSize3(6);
            int scrollbarEdgeInset = scaleToSize3(4);
            int textGapBeforeTrack = scaleToSize3(2);
            scrollbarLaneReserve = scrollbarWidth + scrollbarEdgeInset + textGapBeforeTrack;
        }
        listRowClipRightX = panelWidth - scrollbarLaneReserve;

        int listScissorRight = listRowClipRightX;
        int scissorLeft = panelX;
        // The scissor takes top-left GUI coordinates, so the list rectangle is passed as it is.
        // Example: with listAreaY 60 and listAreaHeight 300, top is 60 and bottom is 360.
        int scissorBottom = listAreaY + listAreaHeight;
        int scissorRight = panelX + listScissorRight;
        int scissorTop = listAreaY;

        // The finally block ends the clip even if a row's render throws, so later drawing is not
        // clipped.
        context.method_44379(scissorLeft, scissorTop, scissorRight, scissorBottom);

        try {
            // At least 24 scaled pixels, so a very narrow panel still gives rows some width.
            int maxEntryWidth = Math.max(scaleToSize3(24), listRowClipRightX - rightMargin);

            // Se desenează doar rândurile care intersectează zona listei
            for (int i = 0; i < entryCount; i++) {
                RegionEntry entry = method_25396().get(i);
                int entryY = this.method_25337(i);
                int itemHeight = field_22741;
                int entryX = this.method_25342();
                int entryWidth = Math.min(this.method_25322(), maxEntryWidth);

                // Rows that touch the list area are drawn, with inclusive bounds; the clip trims
                // partially visible rows. Hover is worked out here against the clipped row width.
                if (entryY + itemHeight >= listAreaY && entryY <= listAreaY + listAreaHeight) {
                    boolean hovered = mouseX >= entryX && mouseX <= entryX + entryWidth
                            && mouseY >= entryY && mouseY <= entryY + itemHeight;
                    entry.method_25343(context, i, entryY, entryX, entryWidth, itemHeight, mouseX, mouseY, hovered, delta);
                }
            }
        } finally {
            context.method_44380();
        }

        // Redesenează despărțitorul și titlul peste listă
        context.method_25294(panelX, dividerY, panelX + panelWidth - dividerRightMargin, dividerY + 1, -9741755);

        drawRegionsTitleWithCompass(context, textRenderer, panelX, titleY);

        // Desenează bara de scroll peste tot
        renderScrollbar(context, listAreaY, listAreaHeight, panelWidth);
    }

    private void renderScrollbar(class_332 context, int listAreaY, int listAreaHeight, int panelWidth) {
        // Uses the same maxScroll test as renderContent, so the bar appears exactly when the lane
        // was reserved.
        int entryCount = method_25396().size();
        if (entryCount == 0) {
            return;
        }

        int totalContentHeight = entryCount * field_22741;
        int maxScroll = Math.max(0, totalContentHeight - listAreaHeight);

        if (maxScroll <= 0) {
            return;
        }

        int scrollbarWidth = scaleToSize3(6);
        // At scale 3 with panelWidth 176 the track starts at 176 - 6 - 4 = 166.
        int scrollbarX = panelWidth - scrollbarWidth - scaleToSize3(4);
        int scrollbarY = listAreaY;
        int scrollbarHeight = listAreaHeight;

        double visibleRatio = (double) listAreaHeight / totalContentHeight;
        int minHandleHeight = scaleToSize3(20);
        // The handle is proportional, with a floor of 20 scaled pixels. Example: 351 / 400 of 351
        // gives 308.
        int handleHeight = Math.max(minHandleHeight, (int) (scrollbarHeight * visibleRatio));

        double scrollAmount = this.method_25341();
        double scrollRatio = maxScroll > 0 ? Math.max(0, Math.min(1, scrollAmount / maxScroll)) : 0;
        // The ratio is clamped to 0..1 to absorb overscroll. Example: scroll 24.5 of 49 gives 0.5,
        // so the handle starts 0.5 * (351 - 308) = 21.5, truncated to 21, below the track top.
        int handleY = scrollbarY + (int) (scrollRatio * (scrollbarHeight - handleHeight));
        // Keeps the handle inside the track; if the minimum height exceeds the track, it pins to
        // the top.
        handleY = Math.max(scrollbarY, Math.min(handleY, scrollbarY + scrollbarHeight - handleHeight));

        // Pista
        context.method_25294(scrollbarX, scrollbarY, scrollbarX + scrollbarWidth, scrollbarY + scrollbarHeight, 1512711716);

        // Mânerul
        context.method_25294(scrollbarX, handleY, scrollbarX + scrollbarWidth, handleY + handleHeight, -862947224);
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The usual widget render path delegates here, so both draw the same layout.
        renderContent(context, mouseX, mouseY, delta);
    }

    // Scurtează textul cu "..." ca să încapă în lățimea dată
    private String truncateText(String text, int maxWidth) {
        if (text == null) return "";
        class_327 textRenderer = parent.getTextRenderer();
        if (textRenderer.method_1727(text) <= maxWidth) {
            return text;
        }

        String ellipsis = "...";
        int ellipsisWidth = textRenderer.method_1727(ellipsis);
        int availableWidth = maxWidth - ellipsisWidth;

        // When not even the ellipsis leaves room, the ellipsis is returned alone, even if it is
        // wider than maxWidth.
        if (availableWidth <= 0) return ellipsis;

        // Căutare binară după cel mai lung prefix care încape
        int left = 0;
        int right = text.length();

        while (left < right) {
            // Rounding mid up guarantees progress when left = mid. The loop keeps the invariant
            // that the prefix of length left fits, starting from the empty prefix, and ends on the
            // longest one that does.
            int mid = (left + right + 1) / 2;
            String candidate = text.substring(0, mid);

            if (textRenderer.method_1727(candidate) <= availableWidth) {
                left = mid;
            } else {
                right = mid - 1;
            }
        }

        return text.substring(0, left) + ellipsis;
    }

    public void refreshRegions() {
        // All rows are recreated, so selection flags reset to false; the selection has to be
        // reapplied with setSelectedRegion afterwards.
        this.method_25339();
        this.entryMap.clear();

        Collection<Region> allRegions = ArdaRegionsClient.getRegionManager().getRegionsForMapList();

        if (allRegions.isEmpty()) {
            // With no regions the list stays empty and the search is not evaluated.
            return;
        }

        Map<String, Region> regionMap = new HashMap<>();
        for (Region region : allRegions) {
            regionMap.put(region.getId(), region);
        }

        String searchNeedle = this.regionSearchField.method_1882().trim();
        Set<String> visibleForSearch = buildSearchVisibleIds(allRegions, searchNeedle);

        List<Region> rootRegions = new ArrayList<>();
        for (Region region : allRegions) {
            // Roots have a null or empty parent id. Any other region is listed only if it can be
            // reached from a root through getChildrenIds.
            if (region.getParentId() == null || region.getParentId().isEmpty()) {
                rootRegions.add(region);
            }
        }

        rootRegions.sort(Comparator.comparing(r -> r.getName() != null ? r.getName() : r.getId()));

        for (Region root : rootRegions) {
            // During a search, roots with no matching descendant and no match of their own are
            // skipped.
            if (visibleForSearch != null && !visibleForSearch.contains(root.getId())) {
                continue;
            }
            // Each root starts with a fresh visited set.
            addRegionEntry(root, 0, regionMap, new HashSet<>(), visibleForSearch);
        }
    }

    // Când căutarea e goală: null = arborele complet.
    // Altfel: regiunile potrivite plus toți strămoșii lor.
    private Set<String> buildSearchVisibleIds(Collection<Region> allRegions, String needle) {
        if (needle.isEmpty()) {
            return null;
        }
        // Both sides are lowercased with Locale.ROOT, so matching ignores case the same way in
        // every locale.
        String q = needle.toLowerCase(Locale.ROOT);
        Map<String, Region> byId = new HashMap<>();
        for (Region r : allRegions) {
            byId.put(r.getId(), r);
        }
        Set<String> matched = new HashSet<>();
        for (Region r : allRegions) {
            if (regionNameOrIdContains(r, q)) {
                matched.add(r.getId());
            }
        }
        Set<String> visible = new HashSet<>();
        for (String id : matched) {
            Region cur = byId.get(id);
            // Walks from each match up through its parents. Example: a match b under a gives {b,
            // a}. The walk stops at a root or at a parent id not present. A match's descendants
            // are shown only if they match too.
            while (cur != null) {
                visible.add(cur.getId());
                String pid = cur.getParentId();
                if (pid == null || pid.isEmpty()) {
                    break;
                }
                cur = byId.get(pid);
            }
        }
        return visible;
    }

    private static boolean regionNameOrIdContains(Region r, String qLower) {
        // A null id or name counts as empty, which never contains the non-empty query.
        String id = r.getId() != null ? r.getId().toLowerCase(Locale.ROOT) : "";
        String name = r.getName() != null ? r.getName().toLowerCase(Locale.ROOT) : "";
        return id.contains(qLower) || name.contains(qLower);
    }

    private void addRegionEntry(Region region, int indent, Map<String, Region> regionMap,
                                Set<String> visited, Set<String> visibleForSearch) {
        // Protecție împotriva ciclurilor în ierarhie
        if (visited.contains(region.getId())) {
            return;
        }

        visited.add(region.getId());

        RegionEntry entry = new RegionEntry(region, indent);
        // Rows are added depth-first, parent before children, which gives the indented tree order.
        this.method_25321(entry);
        entryMap.put(region.getId(), entry);

        List<Region> children = new ArrayList<>();
        for (String childId : region.getChildrenIds()) {
            Region child = regionMap.get(childId);
            // Child ids with no known region are skipped.
            if (child != null) {
                children.add(child);
            }
        }
        children.sort(Comparator.comparing(r -> r.getName() != null ? r.getName() : r.getId()));

        // La căutare se arată copiii vizibili indiferent de starea extinsă
        if (visibleForSearch != null) {
            for (Region child : children) {
                if (visibleForSearch.contains(child.getId())) {
                    addRegionEntry(child, indent + 1, regionMap, visited, visibleForSearch);
                }
            }
        } else {
            // When collapsed, the row itself stays but its children are not added; the id is
            // removed from visited before the early return to keep the path invariant.
            if (!expandedRegions.contains(region.getId())) {
                visited.remove(region.getId());
                return;
            }

            for (Region child : children) {
                addRegionEntry(child, indent + 1, regionMap, visited, null);
            }
        }

        visited.remove(region.getId());
    }

    public void setSelectedRegion(String regionId) {
        // Marks every row with that id, so a region listed twice is highlighted twice; an id with
        // no row clears all selections.
        for (RegionEntry entry : method_25396()) {
            entry.setSelected(entry.region.getId().equals(regionId));
        }
    }

    @Nullable
    public class_364 method_25399() {
        return super.method_25336();
    }

    /**
     * A row for one region at a given depth. hasChildren is fixed at creation, so the arrow shows
     * even when all child ids are unknown.
     */
    public class RegionEntry extends class_4265.class_4266<RegionEntry> {
        private final Region region;
        private final int indent;
        private boolean selected = false;
        private boolean hasChildren = false;

        public RegionEntry(Region region, int indent) {
            this.region = region;
            this.indent = indent;

            Collection<String> childrenIds = region.getChildrenIds();
            this.hasChildren = childrenIds != null && !childrenIds.isEmpty();
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                                 int mouseX, int mouseY, boolean hovered, float tickDelta) {
            class_327 textRenderer = parent.getTextRenderer();

            // INDENT_STEP is 0, so depth does not shift x; nesting shows only through the prefix
            // and colour.
            int scaledIndentStep = scaleToSize3(INDENT_STEP);
            int scaledPadding = scaleToSize3(PADDING);
            int scaledArrowWidth = scaleToSize3(ARROW_WIDTH);
            int scaledPanelMargin = scaleToSize3(PANEL_MARGIN);

            int rowLeft = Math.max(x, 0);
            int baseX = rowLeft + scaledPadding + (indent * scaledIndentStep);
            int arrowX = baseX;
            int arrowSpacing = scaleToSize3(4);
            // Example at scale 3 with x 0: the arrow is at 8 and the text at 8 + 12 + 4 = 24; a
            // row without children puts its text at 8.
            int textX = baseX + (hasChildren ? scaledArrowWidth + arrowSpacing : 0);
            int textYOffset = scaleToSize3(9);
            // Centers a 9-unit text line: with a 20-pixel row, textY is y + (20 - 9) / 2 = y + 5.
            int textY = y + (entryHeight - textYOffset) / 2;
            arrowX = Math.max(arrowX, scaledPadding);

            int maxTextWidth = entryWidth - (textX - rowLeft) - scaledPadding;

            int bgColor = 0;
            if (selected) {
                bgColor = 1716019338;
            } else if (hovered) {
                bgColor = 956301311;
            }

            // Evidențierea nu trece de zona rezervată barei de scroll
            if (bgColor != 0) {
                int rightMargin = scaleToSize3(4);
                int highlightLeft = Math.max(rowLeft, 0);
                // The highlight ends 4 scaled pixels left of the row clip, keeping it out of the
                // scrollbar lane, and is at least one pixel wide.
                int clipRight = Math.max(highlightLeft + 1, listRowClipRightX - rightMargin);
                int highlightRight = Math.min(rowLeft + entryWidth, clipRight);
                if (highlightLeft < highlightRight) {
                    context.method_25294(highlightLeft, y, highlightRight, y + entryHeight, bgColor);
                }
            }

            if (hasChildren) {
                boolean isExpanded = expandedRegions.contains(region.getId());
                // The arrow reflects the expanded set even during a search, where children are
                // listed regardless of it.
                String arrow = isExpanded ? "▼" : "▶";
                int arrowColor = -1777964;
                context.method_27535(textRenderer, class_2561.method_43470(arrow), arrowX, textY, arrowColor);
            }

            String displayName = region.getName();
            if (displayName == null || displayName.isEmpty()) {
                displayName = region.getId();
            }

            String displayText = displayName;
            if (indent > 0) {
                // Nested rows get the prefix in addition to a dimmer colour.
                displayText = "└ " + displayName;
            }

            String truncatedName = truncateText(displayText, maxTextWidth);

            int textColor;
            if (selected) {
                textColor = -1251104;
            } else if (indent > 0) {
                textColor = -3620940;
            } else {
                textColor = -1777964;
            }

            context.method_27535(textRenderer, class_2561.method_43470(truncatedName), textX, textY, textColor);
        }

        @Override
        public List<? extends class_364> method_25396() {
            // With no child elements, clicks go straight to method_25402 below.
            return Collections.emptyList();
        }

        @Override
        public List<? extends class_6379> method_37025() {
            return Collections.emptyList();
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            if (button == 0) { // Left click
                int scaledPadding = scaleToSize3(PADDING);
                int scaledArrowWidth = scaleToSize3(ARROW_WIDTH);

                int listLeft = 0;
                int arrowX = listLeft + scaledPadding;
                int arrowRight = arrowX + scaledArrowWidth;

                // The arrow column is fixed from list x 0, matching rowLeft when the list sits at
                // x 0, and only x is checked. Example at scale 3: x from 8 to 20 toggles.
                boolean clickedOnArrow = hasChildren && mouseX >= arrowX && mouseX <= arrowRight;

                // Click pe săgeată: extinde / restrânge; altfel: selectează și centrează harta
                if (clickedOnArrow) {
                    if (expandedRegions.contains(region.getId())) {
                        expandedRegions.remove(region.getId());
                    } else {
                        expandedRegions.add(region.getId());
                    }

                    // Toggling rebuilds the whole list, which also clears the selection flags.
                    refreshRegions();
                    return true;
                }

                // Any other left click selects through the parent screen and pans the map; other
                // buttons return false.
                parent.setSelectedRegion(region.getId());
                parent.panToRegion(region);
                return true;
            }
            return false;
        }

        public Region getRegion() {
            return region;
        }
    }
}
