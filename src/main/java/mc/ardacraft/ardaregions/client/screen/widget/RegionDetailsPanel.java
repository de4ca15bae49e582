package mc.ardacraft.ardaregions.client.screen.widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.network.ClientRegionNetworking;
import mc.ardacraft.ardaregions.client.screen.RegionMapScreen;
import mc.ardacraft.ardaregions.client.util.RegionUtils;
import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_4286;

/**
 * Side panel for viewing and editing region properties.
 * Displays region metadata and allows editing name, description, polygons, and managing hierarchy.
 */
public class RegionDetailsPanel {
	private static final int PADDING = 10;
	private static final int SECTION_SPACING = 16;
	private static final int FIELD_SPACING = 24;
	private static final int FIELD_HEIGHT = 20;
	private static final int LABEL_HEIGHT = 10;
	private static final int SCROLLBAR_WIDTH = 6;

	private final RegionMapScreen parent;
	private final int x, y, width, height;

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

	public int getScrollOffset() {
		return scrollOffset;
	}

	private int scrollOffset = 0;
	private boolean needsScrolling = false;

	// UI widgets
	public class_4185 createButtonWidget;
	public class_342 nameField;
	public class_342 descriptionField;
	public class_342 idField;
	public ParentRegionDropdown parentDropdown;
	public class_4286 discoverableCheckbox;
	public class_4185 saveButtonWidget;
	public class_4185 cancelButtonWidget;
	public class_4185 deleteButtonWidget;
	public class_4185 addPolygonButtonWidget;
	public class_342 minYField;
	public class_342 maxYField;
	private List<PolygonButtonWidget> polygonButtonWidgets = new ArrayList<>();

	// State
	private Region currentRegion;

	public Region getCurrentRegion() {
		return currentRegion;
	}

	private String selectedParentId = null;
	private List<String> availableParentIds = new ArrayList<>();
	private boolean isCreatingNew = false;
	private List<Polygon> temporaryPolygons = new ArrayList<>();

	// Track region ID being created (for selecting newly created region)
	private String pendingCreatedRegionId = null;

	public RegionDetailsPanel(RegionMapScreen parent, int x, int y, int width, int height) {
		this.parent = parent;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		initializeWidgets();
	}

	/**
	 * Calculates the scale adjustment needed to make rendering appear at scale 3 size
	 * regardless of actual GUI scale. Returns the multiplier to apply to sizes/spacing.
	 */
	private double getScaleAdjustment() {
		double actualScale = parent.getClient().method_22683().method_4495();
		double targetScale = 3.0;
		return targetScale / actualScale;
	}

	/**
	 * Scales a value to appear as if GUI scale is 3, regardless of actual GUI scale.
	 */
	private int scaleToSize3(int value) {
		// Truncates toward zero; at scale 4 (0.75), PADDING 10 becomes 7.
		return (int) (value * getScaleAdjustment());
	}

	/**
	 * Calculates the x position and width for a widget to ensure it fits within the panel
	 * regardless of GUI scale.
	 */
	private int[] getWidgetBounds() {
		int scaledPadding = scaleToSize3(PADDING);
		int widgetX = x + scaledPadding;
		int widgetWidth = Math.max(1, width - scaledPadding * 2);
		// Ensure widget doesn't exceed panel bounds
		int maxWidth = width - scaledPadding * 2;
		widgetWidth = Math.min(widgetWidth, maxWidth);
		return new int[]{widgetX, widgetWidth};
	}

	private void initializeWidgets() {
		// Use getWidgetBounds to ensure all widgets use correct positioning/sizing
		int[] bounds = getWidgetBounds();
		int panelX = bounds[0];
		int fieldWidth = bounds[1];
		
		// Scale padding and field height to ensure consistent appearance regardless of GUI scale
		int scaledPadding = scaleToSize3(PADDING);
		int scaledFieldHeight = scaleToSize3(FIELD_HEIGHT);
		
		int panelY = y + scaledPadding;
		int currentY = panelY;

		// Create button
		createButtonWidget = class_4185.method_46430(class_2561.method_43470("Create New Region"), button -> {
			createNewRegion();
		}).method_46434(panelX, currentY, fieldWidth, scaledFieldHeight).method_46431();
		// The create button is the only widget visible and active before any region is chosen.
		createButtonWidget.field_22764 = true;
		createButtonWidget.field_22763 = true;

		// Scale spacing values for consistent appearance
		int scaledSectionSpacing = scaleToSize3(SECTION_SPACING);
		int scaledFieldSpacing = scaleToSize3(FIELD_SPACING);
		
		currentY += scaledFieldHeight + scaledFieldSpacing;

		// ID field (use scaled field height)
		idField = new class_342(parent.getTextRenderer(), panelX, currentY, fieldWidth, scaledFieldHeight, class_2561.method_43470("ID"));
		idField.method_1888(true);
		idField.method_1880(64);
		idField.method_1863(text -> updateSaveButtonWidgetState()); // Validate on change
		// Every edit widget starts hidden; setRegion decides what is shown.
		idField.method_1862(false); // Hidden when no region selected
		currentY += scaledFieldHeight + scaledFieldSpacing;

		// Name field (use scaled field height)
		nameField = new class_342(parent.getTextRenderer(), panelX, currentY, fieldWidth, scaledFieldHeight, class_2561.method_43470("Name"));
		nameField.method_1880(128);
		nameField.method_1863(text -> updateSaveButtonWidgetState()); // Validate on change
		nameField.method_1862(false); // Hidden when no region selected
		currentY += scaledFieldHeight + scaledFieldSpacing;

		// Description field (use scaled field height)
		descriptionField = new class_342(parent.getTextRenderer(), panelX, currentY, fieldWidth, scaledFieldHeight, class_2561.method_43470("Description"));
		descriptionField.method_1880(256);
		descriptionField.method_1862(false); // Hidden when no region selected
		currentY += scaledFieldHeight + scaledSectionSpacing;

		// Parent dropdown - use scaled field height to match other inputs
		parentDropdown = new ParentRegionDropdown(parent, panelX, currentY, fieldWidth, scaledFieldHeight);
		parentDropdown.setVisible(false); // Hidden when no region selected
		parentDropdown.setOnSelectionChanged(this::updateSaveButtonWidgetState); // Validate on change
		currentY += scaledFieldHeight + scaledFieldSpacing;

		// Discoverable: checkbox (hidden when no region selected)
		rebuildDiscoverableCheckbox(false, false);
		currentY += scaledFieldHeight + scaledSectionSpacing;

		// Min Y field (use scaled field height)
		minYField = new class_342(parent.getTextRenderer(), panelX, currentY, fieldWidth, scaledFieldHeight, class_2561.method_43470("Min Y"));
		minYField.method_1880(6); // Allow up to 6 characters
		minYField.method_1862(false);
		currentY += scaledFieldHeight + scaledFieldSpacing;

		// Max Y field
		maxYField = new class_342(parent.getTextRenderer(), panelX, currentY, fieldWidth, scaledFieldHeight, class_2561.method_43470("Max Y"));
		maxYField.method_1880(6); // Allow up to 6 characters
		maxYField.method_1862(false);
		currentY += scaledFieldHeight + scaledSectionSpacing;

		// Polygon management (use scaled field height)
		addPolygonButtonWidget = class_4185.method_46430(class_2561.method_43470("Add Polygon"), button -> {
			startPolygonCreation();
		}).method_46434(panelX, currentY, fieldWidth, scaledFieldHeight).method_46431();
		addPolygonButtonWidget.field_22764 = false; // Hidden when no region selected
		currentY += scaledFieldHeight + scaledFieldSpacing;
		// Polygon list widgets will be created dynamically

		// Action buttons at bottom (use scaled field height)
		int saveButtonWidgetY = y + height - scaledFieldHeight - scaledPadding;
		int buttonSpacing = scaleToSize3(4);
		// Each button gets 1/3 of width minus spacing
		int buttonWidth = (fieldWidth - buttonSpacing * 2) / 3;
		
		saveButtonWidget = class_4185.method_46430(class_2561.method_43470("Save"), button -> {
			saveRegion();
		}).method_46434(panelX, saveButtonWidgetY, buttonWidth, scaledFieldHeight).method_46431();
		saveButtonWidget.field_22764 = false; // Hidden when no region selected

		cancelButtonWidget = class_4185.method_46430(class_2561.method_43470("Cancel"), button -> {
			cancelEdit();
		}).method_46434(panelX + buttonWidth + buttonSpacing, saveButtonWidgetY, buttonWidth, scaledFieldHeight).method_46431();
		cancelButtonWidget.field_22764 = false; // Hidden when no region selected

		deleteButtonWidget = class_4185.method_46430(class_2561.method_43470("Delete"), button -> {
			deleteRegion();
		}).method_46434(panelX + (buttonWidth + buttonSpacing) * 2, saveButtonWidgetY, buttonWidth, scaledFieldHeight).method_46431();
		deleteButtonWidget.field_22764 = false; // Hidden when no region selected
	}

	/**
	 * Truncates text to fit within the specified width, adding ellipsis if needed.
	 */
	private String truncateText(String text, int maxWidth) {
		if (text == null) {
			return "";
		}
		class_327 textRenderer = parent.getTextRenderer();
		if (textRenderer.method_1727(text) <= maxWidth) {
			return text;
		}
		// Binary search for the maximum length that fits
		String ellipsis = "...";
		int ellipsisWidth = textRenderer.method_1727(ellipsis);
		int availableWidth = maxWidth - ellipsisWidth;
		if (availableWidth <= 0) {
			return ellipsis;
		}
		
		int left = 0;
		int right = text.length();
		while (left < right) {
			// The midpoint rounds up so that left = mid always makes progress and the search
			// cannot loop forever. It assumes width grows with prefix length.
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

	public void setRegion(Region region) {
		// Save creation mode flag before we reset it
		boolean wasCreatingNew = isCreatingNew;
		
		this.currentRegion = region;
		this.isCreatingNew = false;

		// If region is null and we were not creating, clear the panel
		if (region == null && !wasCreatingNew) {
			// Nothing selected: hide edit fields
			idField.method_1862(false);
			nameField.method_1862(false);
			descriptionField.method_1862(false);
			parentDropdown.setVisible(false);
			rebuildDiscoverableCheckbox(false, false);
			addPolygonButtonWidget.field_22764 = false;
			minYField.method_1862(false);
			maxYField.method_1862(false);
			saveButtonWidget.field_22764 = false;
			cancelButtonWidget.field_22764 = false;
			deleteButtonWidget.field_22764 = false;
			polygonButtonWidgets.clear();
			return;
		}

		// If we're in creation mode, set up for new region using the flag
		if (wasCreatingNew) {
			// Generate temporary region ID immediately
			String tempRegionId = "region_" + System.currentTimeMillis();
			idField.method_1852(tempRegionId);
			idField.method_1862(true); // Visible when creating
			idField.method_1888(true); // Editable when creating
			nameField.method_1852("");
			nameField.method_1862(true); // Visible when creating
			descriptionField.method_1852("");
			descriptionField.method_1862(true); // Visible when creating
			selectedParentId = null;
			updateParentDropdownText();
			parentDropdown.setVisible(true); // Enable dropdown when creating a new region
			// Parents are refreshed after isCreatingNew is set back to true below? No: here it is
			// still false, so the ID typed in the field is not yet excluded from the parent list.
			refreshAvailableParents();
			rebuildDiscoverableCheckbox(true, true); // Default to checked when creating a new region
			polygonButtonWidgets.clear();
			temporaryPolygons.clear();
			addPolygonButtonWidget.field_22764 = true; // Visible when creating
			minYField.method_1852("-64");
			minYField.method_1862(true); // Visible when creating
			maxYField.method_1852("512");
			maxYField.method_1862(true); // Visible when creating
			saveButtonWidget.field_22764 = true;
			cancelButtonWidget.field_22764 = true;
			deleteButtonWidget.field_22764 = false; // Hidden when creating
			// The flag is set back on after the reset above, so the panel stays in creation mode.
			isCreatingNew = true;
			updateSaveButtonWidgetState(); // Validate fields and enable/disable Save button
			return;
		}

		// Normal selection mode: show editable fields when a region is selected
		idField.method_1852(region.getId());
		idField.method_1862(true); // Visible when region selected
		// The ID of an existing region is read-only; it is the key used for updates and deletes.
		idField.method_1888(false);
		nameField.method_1852(region.getName());
		nameField.method_1862(true); // Visible when region selected
		String description = region.getDescription();
		descriptionField.method_1852(description != null ? description : "");
		descriptionField.method_1862(true); // Visible when region selected
		selectedParentId = region.getParentId();
		updateParentDropdownText();
		parentDropdown.setVisible(true); // Enable dropdown
		refreshAvailableParents();
		// Load discoverable flag from metadata (default true if absent)
		Object discoverableObj = region.getMetadata("discoverable");
		// A missing or non-Boolean "discoverable" value counts as true.
		boolean discoverableMeta = discoverableObj instanceof Boolean ? (Boolean) discoverableObj : true;
		rebuildDiscoverableCheckbox(discoverableMeta, true);
		updatePolygonButtonWidgets();
		addPolygonButtonWidget.field_22764 = true; // Visible for region editing
		
		// Load minY/maxY from metadata if available
		Object minYObj = region.getMetadata("minY");
		Object maxYObj = region.getMetadata("maxY");
		// Metadata values are shown through toString. The fallbacks -64 and 512 differ from the
		// 0/256 defaults used when parsing on save.
		minYField.method_1852(minYObj != null ? minYObj.toString() : "-64");
		minYField.method_1862(true); // Visible when region selected
		maxYField.method_1852(maxYObj != null ? maxYObj.toString() : "512");
		maxYField.method_1862(true); // Visible when region selected
		saveButtonWidget.field_22764 = true; // Visible for saving changes
		cancelButtonWidget.field_22764 = false; // Hidden when region selected
		deleteButtonWidget.field_22764 = true; // Visible for deleting region
	}

	/**
	 * Refreshes the available parent regions list.
	 * Only includes regions whose polygons are visible on screen and exclude:
	 * - Current region (if editing)
	 * - Any descendants of the current region
	 * - Any regions that would create a cycle
	 */
	public void refreshAvailableParents() {
		availableParentIds.clear();
		// The null entry stands for "no parent". The sort keeps it first.
		availableParentIds.add(null); // Top-level option

		Collection<Region> allRegions = ArdaRegionsClient.getRegionManager().getAllRegions();
		Map<String, Region> regionMap = ArdaRegionsClient.getRegionManager().getRegionsMap();
		
		// Determine which region to exclude (current region being edited or created)
		String currentRegionId = currentRegion != null ? currentRegion.getId() : null;
		
		// If we're in creation mode, use the ID from the field
		if (currentRegionId == null && isCreatingNew) {
			// In creation mode the typed ID is excluded as a parent, but only if it is not already
			// taken by an existing region.
			String newRegionId = idField.method_1882();
			if (newRegionId != null && !newRegionId.trim().isEmpty() && !regionMap.containsKey(newRegionId)) {
				currentRegionId = newRegionId;
			}
		}

		// Get visible world bounds for screen-based filtering
		// If bounds are available, only include regions whose polygons are visible on screen
		double[] viewportBounds = parent.getViewportBounds();
		// Without viewport bounds the infinite limits let every region through; the null check
		// below makes that explicit.
		double worldLeft = viewportBounds != null ? viewportBounds[0] : Double.NEGATIVE_INFINITY;
		double worldRight = viewportBounds != null ? viewportBounds[1] : Double.POSITIVE_INFINITY;
		double worldTop = viewportBounds != null ? viewportBounds[2] : Double.NEGATIVE_INFINITY;
		double worldBottom = viewportBounds != null ? viewportBounds[3] : Double.POSITIVE_INFINITY;
		
		for (Region region : allRegions) {
			String regionId = region.getId();
			
			// Exclude current region being edited
			if (currentRegionId != null && regionId.equals(currentRegionId)) {
				continue;
			}
			
			// Exclude any descendants of the current region
			if (currentRegionId != null && RegionUtils.isDescendant(currentRegionId, regionId, regionMap)) {
				continue;
			}
			
			// Exclude regions that would create a cycle
			if (currentRegionId != null && RegionUtils.wouldCreateCycle(currentRegionId, regionId, regionMap)) {
				continue;
			}
			
			// Only include regions whose polygons are visible on screen
			// If viewport bounds are not available, include all regions (fallback)
			if (viewportBounds == null || isRegionVisibleOnScreen(region, worldLeft, worldRight, worldTop, worldBottom)) {
				availableParentIds.add(regionId);
			}
		}

		// Sort by display name (a to z) with the top-level option first
		Collections.sort(availableParentIds, (id1, id2) -> {
			// Top-level option (null) should always be first
			if (id1 == null) {
				return -1;
			}
			if (id2 == null) {
				return 1;
			}
			// Use display names (region names) if available, otherwise use IDs
			Region region1 = regionMap.get(id1);
			Region region2 = regionMap.get(id2);
			String name1 = region1 != null ? region1.getName() : null;
			String name2 = region2 != null ? region2.getName() : null;
			// An empty or missing name sorts by ID instead; the ordering ignores case.
			String display1 = (name1 != null && !name1.isEmpty()) ? name1 : id1;
			String display2 = (name2 != null && !name2.isEmpty()) ? name2 : id2;
			return display1.compareToIgnoreCase(display2);
		});

		// Update the dropdown widget with the available parents
		parentDropdown.setAvailableParents(availableParentIds);
	}

	private void updateParentDropdownText() {
		parentDropdown.setSelectedParentId(selectedParentId);
	}

	/**
	 * Checks if any polygon of the given region is visible on screen given the world bounds.
	 * 
	 * @param region The region to check
	 * @param worldLeft Left boundary of visible world area
	 * @param worldRight Right boundary of visible world area
	 * @param worldTop Top boundary of visible world area
	 * @param worldBottom Bottom boundary of visible world area
	 * @return true if the region has at least one polygon visible on screen
	 */
	private boolean isRegionVisibleOnScreen(Region region, double worldLeft, double worldRight, double worldTop, double worldBottom) {
		// A region with no polygons is never offered as a parent while viewport bounds exist.
		if (region == null || region.getPolygons().isEmpty()) {
			return false;
		}
		
		// Check if any polygon of the region is visible
		for (Polygon polygon : region.getPolygons()) {
			if (isPolygonVisible(polygon, worldLeft, worldRight, worldTop, worldBottom)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Checks if a polygon is visible within the given world bounds.
	 * A polygon is considered visible if its bounding box overlaps with the visible area.
	 * 
	 * @param polygon The polygon to check
	 * @param worldLeft Left boundary of visible world area
	 * @param worldRight Right boundary of visible world area
	 * @param worldTop Top boundary of visible world area
	 * @param worldBottom Bottom boundary of visible world area
	 * @return true if the polygon overlaps with the visible area
	 */
	private boolean isPolygonVisible(Polygon polygon, double worldLeft, double worldRight, double worldTop, double worldBottom) {
		if (polygon == null || polygon.getVertices().isEmpty()) {
			return false;
		}
		
		// Calculate polygon bounding box
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double minZ = Double.MAX_VALUE;
		double maxZ = -Double.MAX_VALUE;
		
		for (Point2D vertex : polygon.getVertices()) {
			minX = Math.min(minX, vertex.x);
			maxX = Math.max(maxX, vertex.x);
			minZ = Math.min(minZ, vertex.z);
			maxZ = Math.max(maxZ, vertex.z);
		}
		
		// Check if bounding box overlaps with visible area
		return !(maxX < worldLeft || minX > worldRight || maxZ < worldTop || minZ > worldBottom);
	}

	private void rebuildDiscoverableCheckbox(boolean checked, boolean visible) {
		int[] bounds = getWidgetBounds();
		int fieldWidth = bounds[1];
		int scaledFieldHeight = scaleToSize3(FIELD_HEIGHT);
		// A fresh checkbox replaces the old one each time, because only the initial checked state
		// is set here; any previous click state is lost.
		discoverableCheckbox = new class_4286(0, 0, fieldWidth, scaledFieldHeight,
				class_2561.method_43470("Discoverable"), checked);
		discoverableCheckbox.field_22764 = visible;
	}

	private static void drawLengthCounter(class_332 context, class_327 textRenderer, class_342 field,
			int maxLen, int rightX, int labelBaselineY) {
		// The counter is drawn only for a focused field; it turns red once the text reaches the
		// maximum length.
		if (!field.method_1885()) {
			return;
		}
		String s = field.method_1882().length() + "/" + maxLen;
		int w = textRenderer.method_1727(s);
		int col = field.method_1882().length() >= maxLen ? 0xFFFF6B6B : 0xFFC4BAB0;
		context.method_27535(textRenderer, class_2561.method_43470(s), rightX - w, labelBaselineY, col);
	}

	/**
	 * Updates the polygon button list widgets.
	 */
	public void updatePolygonButtonWidgets() {
		polygonButtonWidgets.clear();
		// Creation mode lists the temporary polygons; editing lists the region's own.
		List<Polygon> polygonsToShow = isCreatingNew ? temporaryPolygons : 
			(currentRegion != null ? currentRegion.getPolygons() : new ArrayList<>());
		
		if (polygonsToShow.isEmpty()) {
			return;
		}
		
		for (int i = 0; i < polygonsToShow.size(); i++) {
			Polygon polygon = polygonsToShow.get(i);
			int polygonIndex = i;
			// Use getWidgetBounds to ensure polygon buttons use correct positioning/sizing
			int[] bounds = getWidgetBounds();
			int widgetX = bounds[0];
			int widgetWidth = bounds[1];
			// Scale field height to ensure consistent appearance regardless of GUI scale
			int scaledFieldHeight = scaleToSize3(FIELD_HEIGHT);
			// Create polygon button with full width of the panel
			PolygonButtonWidget polyButtonWidget = new PolygonButtonWidget(
				widgetX, 0, // Temporary position, will be updated in render
				widgetWidth, scaledFieldHeight,
				polygon, polygonIndex,
				() -> editPolygon(polygonIndex),
				() -> deletePolygon(polygonIndex)
			);
			polygonButtonWidgets.add(polyButtonWidget);
		}
	}

	/**
	 * Adds a temporary polygon for creation mode.
	 */
	public void addTemporaryPolygon(Polygon polygon) {
		if (isCreatingNew) {
			temporaryPolygons.add(polygon);
			updatePolygonButtonWidgets();
			updateSaveButtonWidgetState(); // Re-validate after state change
		}
	}
	
	/**
	 * Removes a temporary polygon by index (for creation mode).
	 */
	public void removeTemporaryPolygon(int index) {
		if (isCreatingNew && index >= 0 && index < temporaryPolygons.size()) {
			temporaryPolygons.remove(index);
			updatePolygonButtonWidgets();
			updateSaveButtonWidgetState(); // Re-validate after state change
		}
	}

	/**
	 * Gets the list of temporary polygons (for creation mode).
	 */
	public List<Polygon> getTemporaryPolygons() {
		// Returns the live list, not a copy; callers that change it bypass re-validation and
		// button rebuilding.
		return temporaryPolygons;
	}

	/**
	 * Checks if we're in creation mode.
	 */
	public boolean isCreatingNew() {
		return isCreatingNew;
	}

	/**
	 * Gets the pending created region ID (if any).
	 * This is set when a new region is saved and can be cleared after selection.
	 */
	public String getPendingCreatedRegionId() {
		return pendingCreatedRegionId;
	}

	/**
	 * Clears the pending created region ID after it has been used.
	 */
	public void clearPendingCreatedRegionId() {
		pendingCreatedRegionId = null;
	}

	/**
	 * Validates the region fields.
	 * Returns null if valid, or an error message if invalid.
	 */
	private String validateRegion() {
		// Check required fields
		String regionId = idField.method_1882();
		if (regionId == null || regionId.trim().isEmpty()) {
			return "Region ID is required";
		}
		
		// The ID is trimmed before the duplicate check, matching the trimmed ID that saveRegion
		// sends.
		regionId = regionId.trim();
		
		// Check for duplicate region ID (only in creation mode)
		if (isCreatingNew) {
			Map<String, Region> regionMap = ArdaRegionsClient.getRegionManager().getRegionsMap();
			if (regionMap.containsKey(regionId)) {
				return "Region ID already exists: " + regionId;
			}
		}
		
		// Check name is not empty
		String name = nameField.method_1882();
		if (name == null || name.trim().isEmpty()) {
			return "Region name is required";
		}
		
		// Check if region has at least one polygon (in creation mode, check temporary polygons)
		List<Polygon> polygons = isCreatingNew ? temporaryPolygons : 
			(currentRegion != null ? currentRegion.getPolygons() : new ArrayList<>());
		if (polygons.isEmpty()) {
			return "At least one polygon is required";
		}
		
		return null; // Valid
	}
	
	/**
	 * Updates the Save button widget state based on validation.
	 */
	private void updateSaveButtonWidgetState() {
		// Text listeners can fire during initializeWidgets before the save button exists.
		if (saveButtonWidget == null) {
			return;
		}
		
		String error = validateRegion();
		boolean isValid = (error == null);
		saveButtonWidget.field_22763 = isValid;
		
		if (!isValid && saveButtonWidget.field_22764) {
			// Don't change visibility, just disable
		}
	}

	private void toggleParentDropdown() {
		parentDropdown.toggle();
	}

	private boolean isDiscoverableChecked() {
		return discoverableCheckbox != null && discoverableCheckbox.method_20372();
	}

	private void createNewRegion() {
		// Enter creation mode
		parent.setSelectedRegion(null);
		isCreatingNew = true;
		currentRegion = null;
		pendingCreatedRegionId = null;
		createButtonWidget.field_22763 = false; // Disable after clicking since already in creation mode
		// With isCreatingNew already true, setRegion takes the creation branch and builds an empty
		// form.
		setRegion(null);
	}

	private void cancelEdit() {
		isCreatingNew = false;
		createButtonWidget.field_22763 = true; // Re-enable when exiting creation mode
		setRegion(null);
	}

	private void saveRegion() {
		// Validation before saving
		String validationError = validateRegion();
		if (validationError != null) {
			RegionMapScreen.showMapBanner(validationError, true);
			return;
		}
		
		// Get all values directly from text fields
		String name = nameField.method_1882();
		String description = descriptionField.method_1882();
		String regionId = idField.method_1882().trim();
		
		// Validate: check for parent cycles before saving
		Map<String, Region> regionMap = ArdaRegionsClient.getRegionManager().getRegionsMap();
		// For a new region, the typed ID is used for the cycle check.
		String currentRegionId = currentRegion != null ? currentRegion.getId() : regionId;
		if (selectedParentId != null && !selectedParentId.isEmpty()) {
			if (RegionUtils.wouldCreateCycle(currentRegionId, selectedParentId, regionMap)) {
				RegionMapScreen.showMapBanner("That parent would create a cycle in the hierarchy.", true);
				return;
			}
		}
		
		// Parse minY and maxY from text fields
		int minY = 0;
		int maxY = 256;
		try {
			String minYText = minYField.method_1882();
			if (minYText != null && !minYText.isEmpty()) {
				minY = Integer.parseInt(minYText);
			}
		} catch (NumberFormatException e) {
			RegionMapScreen.showMapBanner("Min Y and Max Y must be whole numbers.", true);
			return;
		}
		try {
			String maxYText = maxYField.method_1882();
			if (maxYText != null && !maxYText.isEmpty()) {
				maxY = Integer.parseInt(maxYText);
			}
		} catch (NumberFormatException e) {
			RegionMapScreen.showMapBanner("Min Y and Max Y must be whole numbers.", true);
			return;
		}
		
		if (isCreatingNew) {
			// Create new region with the ID from the field
			List<Polygon> polygons = new ArrayList<>(temporaryPolygons);
			// Recorded before sending so the screen can select the region once the server confirms
			// it.
			pendingCreatedRegionId = regionId;
			// The argument order differs from sendUpdateRegion: minY and maxY come before the
			// discoverable flag here.
			ClientRegionNetworking.sendCreateRegion(regionId, name, selectedParentId, description, polygons, minY, maxY, isDiscoverableChecked());
			isCreatingNew = false;
			temporaryPolygons.clear();
			// The form stays filled in and isCreatingNew is cleared, so later edits go through the
			// update path only after the region is reselected.
			createButtonWidget.field_22763 = true; // Re-enable when exiting creation mode
		} else if (currentRegion != null) {
			// Update existing region
			List<Polygon> polygons = new ArrayList<>(currentRegion.getPolygons());
			ClientRegionNetworking.sendUpdateRegion(currentRegion.getId(), name, selectedParentId, description, polygons, isDiscoverableChecked(), minY, maxY);
		}
	}

	private void deleteRegion() {
		if (currentRegion == null) {
			return;
		}

		// Send delete request to server
		ClientRegionNetworking.sendDeleteRegion(currentRegion.getId());
		// The panel is cleared without waiting for the server to confirm.
		setRegion(null);
	}

	private void startPolygonCreation() {
		// Allow adding polygons when creating a new region or when a region is selected
		if (currentRegion == null && !isCreatingNew) {
			return;
		}

		String regionId = currentRegion != null ? currentRegion.getId() : null;
		
		// If creating a new region, use the ID from the idField
		if (isCreatingNew) {
			String tempId = idField.method_1882();
			if (tempId == null || tempId.isEmpty()) {
				// An empty ID field still lets drawing start under a generated temporary key.
				tempId = "temp_" + System.currentTimeMillis();
			}
			regionId = tempId;
		}

		// Start polygon drawing mode
		parent.startPolygonDrawing(regionId, -1); // -1 means add new polygon
	}
	
	private void editPolygon(int index) {
		if (isCreatingNew) {
			// Editing temporary polygon during creation
			if (index >= 0 && index < temporaryPolygons.size()) {
				// Start polygon drawing mode with temporary ID
				String tempId = idField.method_1882();
				if (tempId == null || tempId.isEmpty()) {
					tempId = "temp_" + System.currentTimeMillis();
				}
				parent.startPolygonDrawing(tempId, index);
			}
			return;
		}
		
		if (currentRegion == null) {
			return;
		}

		if (index < 0 || index >= currentRegion.getPolygons().size()) {
			return;
		}

		// Start polygon drawing mode for existing region
		parent.startPolygonDrawing(currentRegion.getId(), index);
	}

	/**
	 * Existing regions are changed by sending a full update at once, including any unsaved text
	 * edits, rather than by changing local state.
	 */
	private void deletePolygon(int index) {
		if (isCreatingNew) {
			// Remove temporary polygon during creation
			removeTemporaryPolygon(index);
			return;
		}
		
		if (currentRegion == null) {
			return;
		}

		if (index < 0 || index >= currentRegion.getPolygons().size()) {
			return;
		}

		// Remove polygon and update region
		List<Polygon> newPolygons = new ArrayList<>();
		for (int i = 0; i < currentRegion.getPolygons().size(); i++) {
			if (i != index) {
				newPolygons.add(currentRegion.getPolygons().get(i));
			}
		}

		// Use current text field values (user may have edited them)
		String name = nameField.method_1882();
		String description = descriptionField.method_1882();
		
		// Parse minY and maxY from text fields
		int minY = 0;
		int maxY = 256;
		try {
			String minYText = minYField.method_1882();
			if (minYText != null && !minYText.isEmpty()) {
				minY = Integer.parseInt(minYText);
			}
		} catch (NumberFormatException e) {
			RegionMapScreen.showMapBanner("Min Y and Max Y must be whole numbers.", true);
			return;
		}
		try {
			String maxYText = maxYField.method_1882();
			if (maxYText != null && !maxYText.isEmpty()) {
				maxY = Integer.parseInt(maxYText);
			}
		} catch (NumberFormatException e) {
			RegionMapScreen.showMapBanner("Min Y and Max Y must be whole numbers.", true);
			return;
		}

		// Send update to server with all current field values
		ClientRegionNetworking.sendUpdateRegion(currentRegion.getId(), name, selectedParentId, description, newPolygons, isDiscoverableChecked(), minY, maxY);
	}

	public void renderBackground(class_332 context) {
	}

	public void renderContent(class_332 context, int mouseX, int mouseY, float delta) {
		class_327 textRenderer = parent.getTextRenderer();
		
		// Scale padding, field height, and spacing to ensure consistent appearance regardless of GUI scale
		int panelHeight = height;

		int[] bounds = getWidgetBounds();
		int widgetX = bounds[0];
		int widgetWidth = bounds[1];
		int scaledPadding = scaleToSize3(PADDING);
		int scaledFieldHeight = scaleToSize3(FIELD_HEIGHT);
		int scaledSectionSpacing = scaleToSize3(SECTION_SPACING);

		
		// Calculate maximum scroll offset before rendering widgets
		int buttonBarHeight = scaledFieldHeight + scaleToSize3(20); // Field height + padding
		int scrollableHeight = height - buttonBarHeight; // Height available for scrollable content
		int calculatedContentHeight = calculateContentHeight();
		
		// needsScrolling is only updated here, so mouseScrolled relies on at least one render
		// having run since the content last changed.
		needsScrolling = calculatedContentHeight > scrollableHeight;
		// Add extra padding to ensure we can scroll all the way to the bottom
		int maxScroll = Math.max(0, calculatedContentHeight - scrollableHeight + scaleToSize3(40));
		// Re-clamps every frame because content height shrinks when sections hide or the dropdown
		// closes.
		scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));

		
		// Background
		context.method_25294(x, y, x + width, y + height, 0xDC161412);

		// Create button in its own space (not scrolled with content area)
		int createButtonY = y + scaledPadding;
		if (createButtonWidget.field_22764) {
			createButtonWidget.method_46421(widgetX); // Update position to use getWidgetBounds
			createButtonWidget.method_46419(createButtonY);
			createButtonWidget.method_25394(context, mouseX, mouseY, delta);
		}
		
		// Scrollable content area starts after create button
		int scaledFieldSpacingLocal = scaleToSize3(FIELD_SPACING);
		int createButtonAreaHeight = 0;
		if (createButtonWidget.field_22764) {
			createButtonAreaHeight = scaledFieldHeight + scaledFieldSpacingLocal;
		}
		int scrollableStartY = y + scaledPadding + createButtonAreaHeight;
		int actualScrollableHeight = scrollableHeight - createButtonAreaHeight;
		
		// Calculate scissor rect for the scrollable area, in top-left GUI coordinates
		int scissorLeft = x;
		int scissorBottom = scrollableStartY + actualScrollableHeight;
		int scissorRight = x + width;
		int scissorTop = scrollableStartY;
		
		context.method_44379(scissorLeft, scissorTop, scissorRight, scissorBottom);
		
		int scaledFieldSpacing = scaleToSize3(FIELD_SPACING);
		int scaledLabelHeight = scaleToSize3(LABEL_HEIGHT);
		
		// This push is always paired with the pop in the finally block, so a throw while drawing
		// content cannot leave the matrix stack or scissor unbalanced.
		context.method_51448().method_22903();
		// Widget coordinates are updated in the render loop by subtracting scrollOffset,
		// so all widgets receive the unmodified mouseY
		int adjustedMouseY = mouseY;

		int visibleTop = scrollableStartY;
		int visibleBottom = scrollableStartY + actualScrollableHeight;
		// Content positions are in base coordinates (not scrolled), but we subtract scrollOffset when rendering
		int currentY = scrollableStartY;

		// Wrap the scrollable content in a try-finally to ensure PUSH/POP matching
		try {
			if (currentRegion == null && !isCreatingNew) {
				int textX = x + width / 2;
				int textY = scrollableStartY + actualScrollableHeight / 2;
				context.method_27534(textRenderer, class_2561.method_43470("No region selected"), textX, textY, 0xFFC4BAB0);
			}

			// Edit section (no border/background)
			if (idField.field_22764 || nameField.field_22764 || descriptionField.field_22764) {
				int scaledExtraSpacing = scaleToSize3(8);
				currentY += scaledExtraSpacing;

				// Separator line
				int dividerX1 = x + scaledPadding;
				int dividerX2 = x + width - scaledPadding;
				int divY = currentY - scrollOffset;
				context.method_25294(dividerX1, divY, dividerX2, divY + 1, 0xFF6B5A45);
				int scaledHeaderSpacing = scaleToSize3(4);
				int headerY = currentY - scrollOffset - scaledLabelHeight - scaledHeaderSpacing;
				context.method_27535(textRenderer, class_2561.method_43470("Basic Information"), x + scaledPadding, headerY, 0xFFF2AC00);
				int scaledDividerSpacing = scaleToSize3(12);
				currentY += scaledDividerSpacing;

				// ID field
				int labelRightX = x + width - scaledPadding;
				if (idField.field_22764) {
					int fieldBottom = currentY + scaledFieldHeight;
					// Rows are culled against the visible band in content coordinates. The lower
					// test adds scrollOffset to visibleBottom because currentY is unscrolled; the
					// upper test compares unscrolled fieldBottom to visibleTop directly. Rows that
					// are skipped keep their old positions.
					if (fieldBottom >= visibleTop && currentY <= (visibleBottom + scrollOffset)) {
						idField.method_46419(currentY - scrollOffset);
						int labelY = currentY - scrollOffset - scaledLabelHeight;
						context.method_27535(textRenderer, class_2561.method_43470("ID:"), widgetX, labelY, 0xFFB0A8A0);
						drawLengthCounter(context, textRenderer, idField, 64, labelRightX, labelY);
						idField.method_25394(context, mouseX, adjustedMouseY, delta);
					}
					currentY += scaledFieldHeight + scaledFieldSpacing;
				}

				// Name field
				if (nameField.field_22764) {
					int fieldBottom = currentY + scaledFieldHeight;
					if (fieldBottom >= visibleTop && currentY <= (visibleBottom + scrollOffset)) {
						nameField.method_46419(currentY - scrollOffset);
						int labelY = currentY - scrollOffset - scaledLabelHeight;
						context.method_27535(textRenderer, class_2561.method_43470("Name:"), widgetX, labelY, 0xFFB0A8A0);
						drawLengthCounter(context, textRenderer, nameField, 128, labelRightX, labelY);
						nameField.method_25394(context, mouseX, adjustedMouseY, delta);
					}
					currentY += scaledFieldHeight + scaledFieldSpacing;
				}

				// Description field
				if (descriptionField.field_22764) {
					int fieldBottom = currentY + scaledFieldHeight;
					if (fieldBottom >= visibleTop && currentY <= (visibleBottom + scrollOffset)) {
						descriptionField.method_46419(currentY - scrollOffset);
						int labelY = currentY - scrollOffset - scaledLabelHeight;
						context.method_27535(textRenderer, class_2561.method_43470("Description:"), widgetX, labelY, 0xFFB0A8A0);
						drawLengthCounter(context, textRenderer, descriptionField, 256, labelRightX, labelY);
						descriptionField.method_25394(context, mouseX, adjustedMouseY, delta);
					}
					currentY += scaledFieldHeight + scaledSectionSpacing;
				}
			}

			// Parent Region and Discoverable combined
			if (parentDropdown.isVisible() || (discoverableCheckbox != null && discoverableCheckbox.field_22764)) {
				int scaledExtraSpacing = scaleToSize3(8);
				currentY += scaledExtraSpacing;
				context.method_25294(x + scaledPadding, currentY - scrollOffset, x + width - scaledPadding, currentY - scrollOffset + 1, 0xFF6B5A45);
				int scaledHeaderSpacing = scaleToSize3(4);
				context.method_27535(textRenderer, class_2561.method_43470("Properties"), x + scaledPadding, currentY - scrollOffset - scaledLabelHeight - scaledHeaderSpacing, 0xFFF2AC00);
				int scaledDividerSpacing = scaleToSize3(12);
				currentY += scaledDividerSpacing;
                
				if (parentDropdown.isVisible()) {
					int buttonScreenY = currentY - scrollOffset;
					parentDropdown.setX(widgetX);
					parentDropdown.setY(buttonScreenY);
                    
					// Render button (always, even when dropdown is closed)
					int buttonBottom = currentY + scaledFieldHeight;
					if (buttonBottom >= visibleTop && currentY <= (visibleBottom + scrollOffset)) {
						parentDropdown.renderButton(context, mouseX, adjustedMouseY, delta);
					}
                    
					// Render dropdown list (if open)
					if (parentDropdown.isOpen()) {
						int dropdownY = buttonScreenY + scaledFieldHeight;
						int dropdownHeight = parentDropdown.getDropdownHeight();
						// The open list is culled in screen space, unlike the other rows, because
						// dropdownY has already had scrollOffset subtracted.
						if (dropdownY + dropdownHeight >= visibleTop && dropdownY <= visibleBottom) {
							parentDropdown.renderDropdownList(context, mouseX, adjustedMouseY, delta);
						}
						// Add dropdown list height to currentY so following positions are calculated correctly
						currentY += dropdownHeight;
					}
                    
					currentY += scaledFieldHeight + scaledFieldSpacing;
				}
				if (discoverableCheckbox != null && discoverableCheckbox.field_22764) {
					int buttonBottom = currentY + scaledFieldHeight;
					if (buttonBottom >= visibleTop && currentY <= (visibleBottom + scrollOffset)) {
						discoverableCheckbox.method_46421(widgetX);
						discoverableCheckbox.method_46419(currentY - scrollOffset);
						discoverableCheckbox.method_25394(context, mouseX, adjustedMouseY, delta);
					}
					currentY += scaledFieldHeight + scaledSectionSpacing;
				}
			}
			
			// Min Y / Max Y fields
			if (minYField.field_22764 || maxYField.field_22764) {
				int scaledExtraSpacing = scaleToSize3(8);
				currentY += scaledExtraSpacing;
				context.method_25294(x + scaledPadding, currentY - scrollOffset, x + width - scaledPadding, currentY - scrollOffset + 1, 0xFF6B5A45);
				int scaledHeaderSpacing = scaleToSize3(4);
				context.method_27535(textRenderer, class_2561.method_43470("Bounds"), x + scaledPadding, currentY - scrollOffset - scaledLabelHeight - scaledHeaderSpacing, 0xFFF2AC00);
				int scaledDividerSpacing = scaleToSize3(12);
				currentY += scaledDividerSpacing;
				int boundsLabelRightX = x + width - scaledPadding;
				
				if (minYField.field_22764) {
					int fieldBottom = currentY + scaledFieldHeight;
					if (fieldBottom >= visibleTop && currentY <= (visibleBottom + scrollOffset)) {
						minYField.method_46419(currentY - scrollOffset);
						int labelY = currentY - scrollOffset - scaledLabelHeight;
						context.method_27535(textRenderer, class_2561.method_43470("Min Y:"), widgetX, labelY, 0xFFB0A8A0);
						drawLengthCounter(context, textRenderer, minYField, 6, boundsLabelRightX, labelY);
						minYField.method_25394(context, mouseX, adjustedMouseY, delta);
					}
					currentY += scaledFieldHeight + scaledFieldSpacing;
				}
				
				if (maxYField.field_22764) {
					int fieldBottom = currentY + scaledFieldHeight;
					if (fieldBottom >= visibleTop && currentY <= (visibleBottom + scrollOffset)) {
						maxYField.method_46419(currentY - scrollOffset);
						int labelY = currentY - scrollOffset - scaledLabelHeight;
						context.method_27535(textRenderer, class_2561.method_43470("Max Y:"), widgetX, labelY, 0xFFB0A8A0);
						drawLengthCounter(context, textRenderer, maxYField, 6, boundsLabelRightX, labelY);
						maxYField.method_25394(context, mouseX, adjustedMouseY, delta);
					}
					currentY += scaledFieldHeight + scaledSectionSpacing;
				}
			}
			
			// Polygon management
			if (addPolygonButtonWidget.field_22764 || !polygonButtonWidgets.isEmpty()) {
				int scaledExtraSpacing = scaleToSize3(8);
				currentY += scaledExtraSpacing;
				context.method_25294(x + scaledPadding, currentY - scrollOffset, x + width - scaledPadding, currentY - scrollOffset + 1, 0xFF6B5A45);
				int scaledHeaderSpacing = scaleToSize3(4);
				context.method_27535(textRenderer, class_2561.method_43470("Polygons"), x + scaledPadding, currentY - scrollOffset - scaledLabelHeight - scaledHeaderSpacing, 0xFFF2AC00);
				int scaledDividerSpacing = scaleToSize3(12);
				currentY += scaledDividerSpacing;
				
				if (addPolygonButtonWidget.field_22764) {
					int buttonBottom = currentY + scaledFieldHeight;
					if (buttonBottom >= visibleTop && currentY <= (visibleBottom + scrollOffset)) {
						addPolygonButtonWidget.method_46421(widgetX); // Update position to use getWidgetBounds
						addPolygonButtonWidget.method_46419(currentY - scrollOffset);
						addPolygonButtonWidget.method_25394(context, mouseX, adjustedMouseY, delta);
					}
					currentY += scaledFieldHeight + scaledFieldSpacing;
				}
				
				// Update and render polygon button widgets with new y positions
				for (PolygonButtonWidget polyButtonWidget : polygonButtonWidgets) {
					// indexOf makes this loop quadratic in the number of polygons. It relies on
					// each widget instance appearing in the list only once.
					int buttonIndex = polygonButtonWidgets.indexOf(polyButtonWidget);
					int buttonBaseY = currentY + buttonIndex * (scaledFieldHeight + scaledFieldSpacing);
					int buttonBottom = buttonBaseY + scaledFieldHeight;
					if (buttonBottom >= visibleTop && buttonBaseY <= (visibleBottom + scrollOffset)) {
						// Apply the same Y adjustment as other widgets
						polyButtonWidget.updateY(buttonBaseY - scrollOffset);
						polyButtonWidget.render(context, mouseX, adjustedMouseY, delta);
					}
				}
			}
		} finally {
			// Always restore state
			context.method_51448().method_22909();
			// The scissor and matrix state are restored before the action buttons are drawn, so
			// the bar at the bottom is never clipped or scrolled.
			context.method_44380();
			
			// Action buttons at bottom (not scrolled)
			int actualButtonY = y + panelHeight - scaledFieldHeight - scaledPadding;
			int buttonSpacing = scaleToSize3(4);
			// Use widgetWidth for consistent button sizing
			int buttonWidth = Math.max(1, (widgetWidth - buttonSpacing * 2) / 3);
			
			// Background for button area, only rendered if at least one button is visible
			if (saveButtonWidget.field_22764 || cancelButtonWidget.field_22764 || deleteButtonWidget.field_22764) {
				int buttonAreaWidth = widgetWidth;
				int buttonAreaHeight = scaledFieldHeight + scaleToSize3(20);
				int buttonAreaX = widgetX;
				int buttonAreaY = actualButtonY - scaleToSize3(16);
				context.method_25294(buttonAreaX, buttonAreaY, buttonAreaX + buttonAreaWidth, buttonAreaY + buttonAreaHeight, 0xDC161412);
			}
			
			if (saveButtonWidget.field_22764) {
				saveButtonWidget.method_46421(widgetX); // Update position to use getWidgetBounds
				saveButtonWidget.method_46419(actualButtonY);
				saveButtonWidget.method_25394(context, mouseX, mouseY, delta);
			}
			if (cancelButtonWidget.field_22764) {
				cancelButtonWidget.method_46421(widgetX + buttonWidth + buttonSpacing); // Update position to use getWidgetBounds
				cancelButtonWidget.method_46419(actualButtonY);
				cancelButtonWidget.method_25394(context, mouseX, mouseY, delta);
			}
			if (deleteButtonWidget.field_22764) {
				deleteButtonWidget.method_46421(widgetX + (buttonWidth + buttonSpacing) * 2); // Update position to use getWidgetBounds
				deleteButtonWidget.method_46419(actualButtonY);
				deleteButtonWidget.method_25394(context, mouseX, mouseY, delta);
			}
		}
	}

	public void render(class_332 context, int mouseX, int mouseY, float delta) {
		renderContent(context, mouseX, mouseY, delta);
	}

	/**
	 * Mirrors the increments made in renderContent section by section. A spacing changed in one
	 * place and not the other desynchronises the scroll range from the drawn layout.
	 */
	private int calculateContentHeight() {
		// Use the same sizing constants as render to ensure consistency
		int scaledPadding = scaleToSize3(PADDING);
		int scaledFieldHeight = scaleToSize3(FIELD_HEIGHT);
		int scaledSectionSpacing = scaleToSize3(SECTION_SPACING);
		int scaledFieldSpacing = scaleToSize3(FIELD_SPACING);
		int scaledExtraSpacing = scaleToSize3(8);
		int scaledDividerSpacing = scaleToSize3(12);
		
		int height = scaledPadding;
		
		// Create button (scaled)
		if (createButtonWidget.field_22764) {
			// The spacing is FIELD_SPACING, matching createButtonAreaHeight in
			// renderContent.
			height += scaledFieldHeight + scaleToSize3(FIELD_SPACING);
		}
		
		// Edit section (scaled) - only shown when region is selected
		if (idField.field_22764 || nameField.field_22764 || descriptionField.field_22764) {
			height += scaledExtraSpacing + scaledDividerSpacing;
			if (idField.field_22764) height += scaledFieldHeight + scaledFieldSpacing;
			if (nameField.field_22764) height += scaledFieldHeight + scaledFieldSpacing;
			if (descriptionField.field_22764) height += scaledFieldHeight + scaledSectionSpacing;
		}
		
		// Parent dropdown (scaled) and discoverable checkbox
		if (parentDropdown.isVisible() || (discoverableCheckbox != null && discoverableCheckbox.field_22764)) {
			height += scaledExtraSpacing + scaledDividerSpacing;
			if (parentDropdown.isVisible()) {
				height += scaledFieldHeight;
				if (parentDropdown.isOpen()) {
					height += parentDropdown.getDropdownHeight();
				}
				height += scaledFieldSpacing; // Spacing after dropdown
			}
			if (discoverableCheckbox != null && discoverableCheckbox.field_22764) height += scaledFieldHeight + scaledSectionSpacing;
		}
		
		// Min Y / Max Y fields
		if (minYField.field_22764 || maxYField.field_22764) {
			height += scaledExtraSpacing + scaledDividerSpacing;
			if (minYField.field_22764) height += scaledFieldHeight + scaledFieldSpacing;
			if (maxYField.field_22764) height += scaledFieldHeight + scaledSectionSpacing;
		}
		
		// Polygon management (scaled)
		if (addPolygonButtonWidget.field_22764 || !polygonButtonWidgets.isEmpty()) {
			height += scaledExtraSpacing + scaledDividerSpacing;
			if (addPolygonButtonWidget.field_22764) {
				height += scaledFieldHeight + scaledFieldSpacing;
			}
			// Always add polygon widget height (use same calculation as in render)
			height += polygonButtonWidgets.size() * (scaledFieldHeight + scaledFieldSpacing);
		}
		
		// Add button height (use same scaled button size as in render)
		height += scaledFieldHeight + scaledPadding;
		
		return height;
	}

	private void renderScrollbar(class_332 context, int mouseX, int mouseY) {
		// Scale scrollbar width to ensure consistent appearance regardless of GUI scale
		int scaledScrollbarWidth = scaleToSize3(SCROLLBAR_WIDTH);
		int scrollbarX = x + width - scaledScrollbarWidth - scaleToSize3(2);
		int scrollbarY = y + scaleToSize3(2);
		int scrollbarHeight = height - scaleToSize3(4);

		// Scrollbar track
		context.method_25294(scrollbarX, scrollbarY, scrollbarX + scaledScrollbarWidth, scrollbarY + scrollbarHeight, 0x5A2A2624);

		// Scrollbar thumb
		int contentHeight = calculateContentHeight();
		// Thumb size is the visible fraction of the content; when content is shorter than the
		// panel the ratio exceeds 1 and the thumb can be taller than the track.
		double handleRatio = (double) height / contentHeight;
		int minHandleHeight = scaleToSize3(20); // Minimum handle height
		int handleHeight = Math.max(minHandleHeight, (int) (scrollbarHeight * handleRatio));
		// Add extra padding to match maxScroll calculation
		int scrollMax = Math.max(1, contentHeight - height + scaleToSize3(40));
		int handleY = scrollbarY + (int) ((scrollbarHeight - handleHeight) * ((double) scrollOffset / scrollMax));

		context.method_25294(scrollbarX, handleY, scrollbarX + scaledScrollbarWidth, handleY + handleHeight, 0xCC907868);
	}

	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		boolean clicked = false;
		
		// Calculate button area boundaries to exclude them from text field handling
		int scaledFieldHeight = scaleToSize3(FIELD_HEIGHT);
		int scaledPadding = scaleToSize3(PADDING);
		int buttonBarHeight = scaledFieldHeight + scaleToSize3(20);
		int scrollableHeight = height - buttonBarHeight;
		// The bar is taken to start at y plus the scrollable height. Any click below that point
		// that misses a bottom button is swallowed, so widgets scrolled underneath cannot be hit.
		int buttonBarStartY = y + scrollableHeight;
		boolean isInButtonBarArea = mouseY >= buttonBarStartY;

		// No need to adjust mouseY - widgets are updated in render loop to scrolled position,
		// so they should receive real mouse coordinates directly
		double adjustedMouseY = mouseY;
		
		// Check buttons in the button bar area FIRST before any other widget handling
		// Buttons are at fixed positions (not scrolled)
		if (saveButtonWidget.field_22764 && saveButtonWidget.method_25402(mouseX, mouseY, button)) {
			clicked = true;
			return clicked; // Don't process other widgets if button was clicked
		}
		if (cancelButtonWidget.field_22764 && cancelButtonWidget.method_25402(mouseX, mouseY, button)) {
			clicked = true;
			return clicked; // Don't process other widgets if button was clicked
		}
		if (deleteButtonWidget.field_22764 && deleteButtonWidget.method_25402(mouseX, mouseY, button)) {
			clicked = true;
			return clicked; // Don't process other widgets if button was clicked
		}
		
		// If clicking in the button bar area and button wasn't clicked, don't pass to any widgets
		if (isInButtonBarArea) {
			return false;
		}

		// Handle dropdown click if visible
		if (parentDropdown.isVisible()) {
			boolean clickedOnDropdown = parentDropdown.mouseClicked(mouseX, adjustedMouseY, button);
			if (clickedOnDropdown) {
				// The selection is copied only when the dropdown reports a click; other changes
				// reach the panel through the selection callback.
				selectedParentId = parentDropdown.getSelectedParentId();
				clicked = true;
				return clicked; // Don't process other widgets
			}

			// User clicked outside while dropdown was open - close it.
			if (parentDropdown.isOpen()) {
				parentDropdown.close();
			}
		}

		// Exactly one text field keeps focus. keyPressed and charTyped route input to the first
		// focused field in this same order.
		if (idField.field_22764 && idField.method_25402(mouseX, adjustedMouseY, button)) {
			idField.method_25365(true);
			nameField.method_25365(false);
			descriptionField.method_25365(false);
			minYField.method_25365(false);
			maxYField.method_25365(false);
			clicked = true;
		} else if (nameField.field_22764 && nameField.method_25402(mouseX, adjustedMouseY, button)) {
			idField.method_25365(false);
			nameField.method_25365(true);
			descriptionField.method_25365(false);
			minYField.method_25365(false);
			maxYField.method_25365(false);
			clicked = true;
		} else if (descriptionField.field_22764 && descriptionField.method_25402(mouseX, adjustedMouseY, button)) {
			idField.method_25365(false);
			nameField.method_25365(false);
			descriptionField.method_25365(true);
			minYField.method_25365(false);
			maxYField.method_25365(false);
			clicked = true;
		} else if (minYField.field_22764 && minYField.method_25402(mouseX, adjustedMouseY, button)) {
			idField.method_25365(false);
			nameField.method_25365(false);
			descriptionField.method_25365(false);
			minYField.method_25365(true);
			maxYField.method_25365(false);
			clicked = true;
		} else if (maxYField.field_22764 && maxYField.method_25402(mouseX, adjustedMouseY, button)) {
			idField.method_25365(false);
			nameField.method_25365(false);
			descriptionField.method_25365(false);
			minYField.method_25365(false);
			maxYField.method_25365(true);
			clicked = true;
		}

		// createButtonWidget is tested with its active flag rather than visibility, so it never
		// reacts while in creation mode.
		if (createButtonWidget.field_22763 && createButtonWidget.method_25402(mouseX, adjustedMouseY, button)) {
			clicked = true;
		}

		if (discoverableCheckbox != null && discoverableCheckbox.field_22764
				&& discoverableCheckbox.method_25402(mouseX, adjustedMouseY, button)) {
			clicked = true;
		}

		if (addPolygonButtonWidget.field_22764 && addPolygonButtonWidget.method_25402(mouseX, adjustedMouseY, button)) {
			clicked = true;
		}

		// Check polygon button widgets (iterate a copy, since a click may rebuild the list)
		List<PolygonButtonWidget> polygonButtonWidgetsCopy = new ArrayList<>(polygonButtonWidgets);
		for (PolygonButtonWidget polyButtonWidget : polygonButtonWidgetsCopy) {
			if (polyButtonWidget.mouseClicked(mouseX, adjustedMouseY, button)) {
				clicked = true;
			}
		}

		return clicked;
	}

	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (idField.method_25370()) {
			return idField.method_25404(keyCode, scanCode, modifiers);
		}
		if (nameField.method_25370()) {
			return nameField.method_25404(keyCode, scanCode, modifiers);
		}
		if (descriptionField.method_25370()) {
			return descriptionField.method_25404(keyCode, scanCode, modifiers);
		}
		if (minYField.method_25370()) {
			return minYField.method_25404(keyCode, scanCode, modifiers);
		}
		if (maxYField.method_25370()) {
			return maxYField.method_25404(keyCode, scanCode, modifiers);
		}
		return false;
	}

	public boolean charTyped(char chr, int modifiers) {
		if (idField.method_25370()) {
			return idField.method_25400(chr, modifiers);
		}
		if (nameField.method_25370()) {
			return nameField.method_25400(chr, modifiers);
		}
		if (descriptionField.method_25370()) {
			return descriptionField.method_25400(chr, modifiers);
		}
		if (minYField.method_25370()) {
			return minYField.method_25400(chr, modifiers);
		}
		if (maxYField.method_25370()) {
			return maxYField.method_25400(chr, modifiers);
		}
		return false;
	}

	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		// Check if mouse is over dropdown list first (highest priority)
		if (parentDropdown.isVisible() && parentDropdown.isOpen()) {
			int dropdownX = parentDropdown.getX();
			int dropdownY = parentDropdown.getY() + parentDropdown.getHeight();
			int dropdownHeight = parentDropdown.getDropdownHeight();
			if (mouseX >= dropdownX && mouseX < dropdownX + parentDropdown.getWidth()
					&& mouseY >= dropdownY && mouseY < dropdownY + dropdownHeight) {
				// Forward scroll to dropdown
				if (parentDropdown.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)) {
					return true; // Scroll was handled by dropdown
				}
			}
		}
		
		// Main panel scrolling (only if dropdown didn't handle it)
		if (mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height && needsScrolling) {
			int oldScrollOffset = scrollOffset;
			// Scroll speed - scale for consistent appearance regardless of GUI scale
			int scrollDelta = (int) (-verticalAmount * scaleToSize3(20));
			// Add extra padding to match maxScroll calculation
			scrollOffset = Math.max(0, Math.min(scrollOffset + scrollDelta, 
					Math.max(0, calculateContentHeight() - height + scaleToSize3(40))));
			return true; // Scroll was handled
		}
		return false; // Scroll was not handled
	}

	public void tick() {
		if (idField.field_22764) {
			idField.method_1865();
		}
		if (nameField.field_22764) {
			nameField.method_1865();
		}
		if (descriptionField.field_22764) {
			descriptionField.method_1865();
		}
		if (minYField.field_22764) {
			minYField.method_1865();
		}
		if (maxYField.field_22764) {
			maxYField.method_1865();
		}
	}

	/**
	 * Helper widget for polygon list items.
	 */
	private static class PolygonButtonWidget {
		private final int x, width, height;
		private int y;
		private final Polygon polygon;
		private final int index;
		private final class_4185 editButtonWidget;
		private final class_4185 deleteButtonWidget;

		public PolygonButtonWidget(int x, int y, int width, int height, Polygon polygon, int index,
				Runnable onEdit, Runnable onDelete) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.polygon = polygon;
			this.index = index;

			// Two buttons split the row with a 10px gap budget. The offset of 5 leaves 5px between
			// them and 5 spare at the right; these pixels are not scaled.
			int buttonWidth = (width - 10) / 2;
			editButtonWidget = class_4185.method_46430(class_2561.method_43470("Edit"), button -> onEdit.run())
				.method_46434(x, y, buttonWidth, height)
				.method_46431();

			deleteButtonWidget = class_4185.method_46430(class_2561.method_43470("Delete"), button -> onDelete.run())
				.method_46434(x + buttonWidth + 5, y, buttonWidth, height)
				.method_46431();
		}

		public void updateY(int newY) {
			this.y = newY;
			int buttonWidth = (width - 10) / 2;
			editButtonWidget.method_46419(newY);
			deleteButtonWidget.method_46419(newY);
			// Also update X positions
			editButtonWidget.method_46421(x);
			deleteButtonWidget.method_46421(x + buttonWidth + 5);
		}

		public void render(class_332 context, int mouseX, int mouseY, float delta) {
			class_327 textRenderer = class_310.method_1551().field_1772;
			String polyText = "Polygon " + (index + 1) + " (" + polygon.getVertices().size() + " vertices)";
			// Truncate text to fit within widget width (leave some padding)
			int maxTextWidth = width - 10;
			String displayText = polyText;
			if (textRenderer.method_1727(polyText) > maxTextWidth) {
				String ellipsis = "...";
				int ellipsisWidth = textRenderer.method_1727(ellipsis);
				int availableWidth = maxTextWidth - ellipsisWidth;
				if (availableWidth > 0) {
					int left = 0;
					int right = polyText.length();
					while (left < right) {
						int mid = (left + right + 1) / 2;
						String candidate = polyText.substring(0, mid);
						if (textRenderer.method_1727(candidate) <= availableWidth) {
							left = mid;
						} else {
							right = mid - 1;
						}
					}
					displayText = polyText.substring(0, left) + ellipsis;
				} else {
					displayText = ellipsis;
				}
			}
			// The caption is drawn 12px above the button row, inside the field spacing above it.
			context.method_27535(textRenderer, class_2561.method_43470(displayText), x, y - 12, 0xFFECE8E0);

			editButtonWidget.method_25394(context, mouseX, mouseY, delta);
			deleteButtonWidget.method_25394(context, mouseX, mouseY, delta);
		}

		public boolean mouseClicked(double mouseX, double mouseY, int button) {
			if (editButtonWidget.method_25402(mouseX, mouseY, button)) {
				return true;
			}
			if (deleteButtonWidget.method_25402(mouseX, mouseY, button)) {
				return true;
			}
			return false;
		}
	}
}
