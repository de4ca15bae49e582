package mc.ardacraft.ardaregions.client.screen.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.ClientRegionManager;
import mc.ardacraft.ardaregions.client.screen.editor.PolygonEditor;
import mc.ardacraft.ardaregions.client.screen.renderer.PolygonRenderer;
import mc.ardacraft.ardaregions.client.screen.tile.TileRequestManager;
import mc.ardacraft.ardaregions.client.screen.util.MapCoordinateUtils;
import mc.ardacraft.ardaregions.client.screen.widget.RegionDetailsPanel;
import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.math.PolygonUtils;

import net.minecraft.class_310;

public class MapInputHandler {
    
    private static final double BLUEMAP_LOD_FACTOR = 5.0;
    private static final int TILE_SIZE_PIXELS = 256;
    private static final int BLUEMAP_TILE_SIZE = 500;
    
    private final PolygonEditor polygonEditor;
    private final PolygonRenderer polygonRenderer;
    private final TileRequestManager tileRequestManager;
    private final RegionDetailsPanel regionDetailsPanel;
    
    // Dragging state
    private boolean isDragging = false;
    private double dragStartX = 0;
    private double dragStartZ = 0;
    private double dragStartCenterX = 0;
    private double dragStartCenterZ = 0;
    
    // Callbacks
    private final Consumer<double[]> onCenterChanged;
    private final BiConsumer<Double, double[]> onZoomChanged;
    private final BiConsumer<Double, Double> onMouseWorldPosChanged;
    private final Consumer<String> onRegionSelected;
    private final Consumer<List<Region>> onMultipleRegionsFound;
    private final Runnable onSnapCancelled;
    
    // Pending snap state for popup
    private List<NearbyBorderResult> pendingSnapBorders = null;
    private Point2D pendingSnapClickPoint = null;
    
    public MapInputHandler(
            PolygonEditor polygonEditor,
            PolygonRenderer polygonRenderer,
            TileRequestManager tileRequestManager,
            RegionDetailsPanel regionDetailsPanel,
            Consumer<double[]> onCenterChanged,
            BiConsumer<Double, double[]> onZoomChanged,
            BiConsumer<Double, Double> onMouseWorldPosChanged,
            Consumer<String> onRegionSelected,
            Consumer<List<Region>> onMultipleRegionsFound,
            Runnable onSnapCancelled) {
        
        this.polygonEditor = polygonEditor;
        this.polygonRenderer = polygonRenderer;
        this.tileRequestManager = tileRequestManager;
        this.regionDetailsPanel = regionDetailsPanel;
        this.onCenterChanged = onCenterChanged;
        this.onZoomChanged = onZoomChanged;
        this.onMouseWorldPosChanged = onMouseWorldPosChanged;
        this.onRegionSelected = onRegionSelected;
        this.onMultipleRegionsFound = onMultipleRegionsFound;
        this.onSnapCancelled = onSnapCancelled;
    }
    
    private double[] screenToWorld(double screenX, double screenZ, double centerX, double centerZ,
                                   int mapX, int mapY, int mapWidth, int mapHeight, 
                                   int zoomLevel, double zoomScale) {
        return MapCoordinateUtils.screenToWorld(screenX, screenZ, centerX, centerZ,
                                               mapX, mapY, mapWidth, mapHeight, zoomLevel, zoomScale);
    }
    
    public boolean mouseClicked(double mouseX, double mouseY, int button,
                                int mapX, int mapY, int mapWidth, int mapHeight,
                                double centerX, double centerZ, int zoomLevel, double zoomScale,
                                int ticksSinceInit) {
        // Check if click is in details panel first (must be before map handling)
        if (regionDetailsPanel != null && regionDetailsPanel.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        
        // Check if click is in map viewport
        if (mouseX < mapX || mouseX > mapX + mapWidth ||
            mouseY < mapY || mouseY > mapY + mapHeight) {
            return false;
        }
        
        // Button 2 = middle mouse (pan)
        if (button == 2) {
            isDragging = true;
            dragStartX = mouseX;
            dragStartZ = mouseY;
            dragStartCenterX = centerX;
            dragStartCenterZ = centerZ;
            return true;
        }
        
        // Handle polygon drawing clicks first (if drawing)
        if (polygonEditor.isDrawingPolygon()) {
            return handlePolygonDrawingClick(mouseX, mouseY, button, mapX, mapY, mapWidth, mapHeight, 
                                            centerX, centerZ, zoomLevel, zoomScale);
        }
        
        // Don't handle map controls when creating new region
        if (regionDetailsPanel != null && regionDetailsPanel.isCreatingNew()) {
            return false;
        }
        
        // Button 0 = left click (select region)
        if (button == 0) {
            // Convert screen coordinates to world coordinates
            double[] worldCoords = screenToWorld(mouseX, mouseY, centerX, centerZ, 
                                                mapX, mapY, mapWidth, mapHeight, zoomLevel, zoomScale);
            double clickWorldX = worldCoords[0];
            double clickWorldZ = worldCoords[1];
            
            // Get current map's world/dimension - we're in editor view mode, so check ALL regions
            String editorWorld = ArdaRegionsClient.getRegionManager().getEditorViewWorld();
            // The editor view world is preferred so the map can show a dimension other than the
            // player's own. Without it, the player's current world is used.
            if (editorWorld == null || editorWorld.isBlank()) {
                // Fallback to player's world if editor view world not set
                class_310 mc = class_310.method_1551();
                if (mc != null && mc.field_1687 != null) {
                    editorWorld = mc.field_1687.method_27983().method_29177().toString();
                }
            }
            String currentWorld = editorWorld;
            
            if (currentWorld != null && onRegionSelected != null) {
                // Find all regions that contain the clicked point in the current world
                Collection<Region> allRegions = ArdaRegionsClient.getRegionManager().getAllRegions();
                
                Point2D clickPoint = new Point2D(clickWorldX, clickWorldZ);
                String normalizedCurrentWorld = PolygonUtils.normalizeWorldName(currentWorld);
                
                // Collect all regions whose polygons contain the click point
                List<Region> hitRegions = new ArrayList<>();
                // A region is added once, no matter how many of its polygons contain the point,
                // which is what the break ensures.
                for (Region region : allRegions) {
                    for (Polygon polygon : region.getPolygons()) {
                        String polygonWorld = PolygonUtils.normalizeWorldName(polygon.getWorld());
                        if (polygonWorld.equals(normalizedCurrentWorld)) {
                            if (PolygonUtils.isPointInPolygon(clickPoint, polygon)) {
                                hitRegions.add(region);
                                break; // one matching polygon is enough per region
                            }
                        }
                    }
                }
                
                // Overlapping regions are settled by depth first and then by the smallest area, so
                // a nested region beats the one that contains it.
                Region clickedRegion = PolygonUtils.pickByDepthThenMinArea(
                    hitRegions, ArdaRegionsClient.getRegionManager().getRegionsMap(), normalizedCurrentWorld);
                
                if (clickedRegion != null) {
                    onRegionSelected.accept(clickedRegion.getId());
                    return true;
                }
            }
            return false;
        }
        
        return false;
    }
    
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Button 0 = left mouse
        if (button == 0) {
            // Stop vertex dragging if active
            if (polygonEditor.isDraggingVertex()) {
                polygonEditor.setDraggingVertex(false);
                polygonEditor.setDraggedVertexIndex(-1);
                return true;
            }
            return false;
        }
        // Button 2 = middle mouse (pan)
        else if (button == 2) {
            isDragging = false;
            return true;
        }
        return false;
    }
    
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY,
                                int mapX, int mapY, int mapWidth, int mapHeight,
                                double centerX, double centerZ, int zoomLevel, double zoomScale) {
        // Handle vertex dragging
        if (polygonEditor.isDraggingVertex() && button == 0 && polygonEditor.getDraggedVertexIndex() >= 0) {
            // Convert screen coordinates to world coordinates
            double[] worldCoords = screenToWorld(mouseX, mouseY, centerX, centerZ,
                                                mapX, mapY, mapWidth, mapHeight, zoomLevel, zoomScale);
            double worldX = worldCoords[0];
            double worldZ = worldCoords[1];
            
            // Update the vertex position
            polygonEditor.updateDraggedVertex(polygonEditor.getDraggedVertexIndex(), new Point2D(worldX, worldZ));
            return true;
        }
        
        // Handle map panning
        if (isDragging && button == 2) {
            // The offset is taken from the drag start, not from deltaX and deltaY, so the map
            // centre tracks the cursor exactly.
            double deltaScreenX = mouseX - dragStartX;
            double deltaScreenZ = mouseY - dragStartZ;
            
            double pixelsPerBlock = MapCoordinateUtils.calculatePixelsPerBlock(zoomLevel, zoomScale);
            
            // Dragging right moves the view centre left in world space, hence the negation.
            // Example: a 64 px drag at 2 px per block moves the centre 32 blocks the other way.
            double deltaWorldX = -deltaScreenX / pixelsPerBlock;
            double deltaWorldZ = -deltaScreenZ / pixelsPerBlock;
            
            double newCenterX = dragStartCenterX + deltaWorldX;
            double newCenterZ = dragStartCenterZ + deltaWorldZ;
            
            if (onCenterChanged != null) {
                onCenterChanged.accept(new double[]{newCenterX, newCenterZ});
            }
            return true;
        }
        return false;
    }
    
    public void mouseMoved(double mouseX, double mouseY, int ticksSinceInit,
                           int mapX, int mapY, int mapWidth, int mapHeight,
                           double centerX, double centerZ, int zoomLevel, double zoomScale) {
        // Update mouse world position
        if (ticksSinceInit % 2 == 0) {
            if (mouseX >= mapX && mouseX <= mapX + mapWidth &&
                mouseY >= mapY && mouseY <= mapY + mapHeight) {
                double[] worldCoords = screenToWorld(mouseX, mouseY, centerX, centerZ,
                                      mapX, mapY, mapWidth, mapHeight, zoomLevel, zoomScale);
                double mouseWorldX = worldCoords[0];
                double mouseWorldZ = worldCoords[1];
                
                if (onMouseWorldPosChanged != null) {
                    onMouseWorldPosChanged.accept(mouseWorldX, mouseWorldZ);
                }
            }
        }
    }
    
    public boolean mouseScrolled(double mouseX, double mouseY, double amount,
                                 int mapX, int mapY, int mapWidth, int mapHeight,
                                 double centerX, double centerZ, double continuousZoom) {
        // Handle map zoom
        if (mouseX < mapX || mouseX > mapX + mapWidth ||
            mouseY < mapY || mouseY > mapY + mapHeight) {
            return false;
        }
        
        // Smooth continuous zoom - any scroll amount (even decimal) triggers zoom
        if (amount != 0) {
            double newContinuousZoom = MapCoordinateUtils.ZoomLevel.adjustZoomSmooth(continuousZoom, amount);
            // Changes of 0.0001 or less are ignored, so a scroll that is already clamped at a zoom
            // limit returns false.
            if (Math.abs(newContinuousZoom - continuousZoom) > 0.0001) {
                // Convert to discrete level+scale for internal use
                double[] currentLevelAndScale = MapCoordinateUtils.ZoomLevel.continuousZoomToLevelAndScale(continuousZoom);
                int currentZoomLevel = (int)currentLevelAndScale[0];
                double currentZoomScale = currentLevelAndScale[1];
                
                // Calculate world coordinates at mouse position before zoom
                double mapCenterX = mapX + mapWidth / 2.0;
                double mapCenterZ = mapY + mapHeight / 2.0;
                double pixelsPerBlock = MapCoordinateUtils.calculatePixelsPerBlock(currentZoomLevel, currentZoomScale);
                // This is the world point under the cursor at the old scale. The new centre is
                // solved so that the same point stays under the cursor. Example: cursor 100 px
                // right of centre, centre X 0, 2 px per block before and 4 after: mouse world X is
                // 50, so the new centre X is 50 - 25 = 25.
                double mouseWorldX = centerX + (mouseX - mapCenterX) / pixelsPerBlock;
                double mouseWorldZ = centerZ + (mouseY - mapCenterZ) / pixelsPerBlock;
                
                // Convert new continuous zoom to level+scale
                double[] newLevelAndScale = MapCoordinateUtils.ZoomLevel.continuousZoomToLevelAndScale(newContinuousZoom);
                int newZoomLevel = (int)newLevelAndScale[0];
                double newZoomScale = newLevelAndScale[1];
                
                // Recalculate center to keep mouse position fixed
                double newPixelsPerBlock = MapCoordinateUtils.calculatePixelsPerBlock(newZoomLevel, newZoomScale);
                double newCenterX = mouseWorldX - (mouseX - mapCenterX) / newPixelsPerBlock;
                double newCenterZ = mouseWorldZ - (mouseY - mapCenterZ) / newPixelsPerBlock;
                
                // Notify callbacks
                if (onZoomChanged != null) {
                    // Zoom is reported before the new centre, so listeners get the new scale
                    // before the matching centre arrives.
                    onZoomChanged.accept(newContinuousZoom, newLevelAndScale);
                }
                if (onCenterChanged != null) {
                    onCenterChanged.accept(new double[]{newCenterX, newCenterZ});
                }
                
                // Reset tile tracking if level changed
                if (currentZoomLevel != newZoomLevel) {
                    tileRequestManager.resetTracking();
                }
                
                return true;
            }
        }
        return false;
    }
    
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (regionDetailsPanel != null && regionDetailsPanel.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        return false;
    }
    
    public boolean charTyped(char chr, int modifiers) {
        if (regionDetailsPanel != null && regionDetailsPanel.charTyped(chr, modifiers)) {
            return true;
        }
        return false;
    }
    
    // ========== Polygon Drawing Input ==========
    
    /**
     * Handles clicks while drawing a polygon
     */
    private boolean handlePolygonDrawingClick(double mouseX, double mouseY, int button,
                                              int mapX, int mapY, int mapWidth, int mapHeight,
                                              double centerX, double centerZ, int zoomLevel, double zoomScale) {
        List<Point2D> drawingPoints = polygonEditor.getDrawingPolygonPoints();
        
        if (button == 0) {
            // First check if clicking on a vertex
            int vertexIndex = polygonRenderer.findVertexAtScreenPos(mouseX, mouseY,
                mapX, mapY, mapWidth, mapHeight, centerX, centerZ, zoomLevel, zoomScale, drawingPoints);
            // A hit on a vertex starts a drag and takes priority over inserting a point on an
            // edge.
            if (vertexIndex >= 0) {
                // Start dragging the vertex
                polygonEditor.setDraggedVertexIndex(vertexIndex);
                polygonEditor.setDraggingVertex(true);
                // This becomes the anchor for the placement logic further down, so later clicks
                // insert next to this vertex.
                polygonEditor.setLastClickedVertexIndex(vertexIndex); // Remember last clicked vertex for edge logic
                return true;
            }
            
            // Check if clicking on an edge - if so, insert a vertex at the nearest edge index
            int edgeIndex = polygonRenderer.findEdgeAtScreenPos(mouseX, mouseY,
                mapX, mapY, mapWidth, mapHeight, centerX, centerZ, zoomLevel, zoomScale, drawingPoints);
            // A click on an edge inserts the raw click position there without any border snapping.
            if (edgeIndex >= 0) {
                // Insert a vertex at the nearest edge index
                double[] worldCoords = screenToWorld(mouseX, mouseY, centerX, centerZ,
                                                    mapX, mapY, mapWidth, mapHeight, zoomLevel, zoomScale);
                double worldX = worldCoords[0];
                double worldZ = worldCoords[1];
                polygonEditor.addVertexOnEdge(edgeIndex, new Point2D(worldX, worldZ));
                return true;
            }
            
            // Not on a vertex or edge, add a new point
            double[] worldCoords = screenToWorld(mouseX, mouseY, centerX, centerZ,
                                                mapX, mapY, mapWidth, mapHeight, zoomLevel, zoomScale);
            double worldX = worldCoords[0];
            double worldZ = worldCoords[1];
            Point2D clickPoint = new Point2D(worldX, worldZ);
            
            // Get current world
            String currentWorld = null;
            // The snap search uses the player's world, not the editor view world used for
            // selection. With no loaded level, snapping is skipped completely.
            class_310 client = class_310.method_1551();
            if (client != null && client.field_1687 != null) {
                currentWorld = client.field_1687.method_27983().method_29177().toString();
            }
            
            // Check for nearby region borders to snap to
            if (currentWorld != null) {
                // Calculate snap threshold in world units based on zoom level and scale
                double snapThreshold = convertScreenPixelsToWorldDistance(5.0, zoomLevel, zoomScale); // 5 pixels in world units
                // The region being drawn is left out so its own borders never act as snap targets.
                String excludeRegionId = polygonEditor.getDrawingPolygonRegionId();
                PolygonEditor.SnapPoint firstSnap = polygonEditor.getFirstSnapPoint();
                
                // If we have a first snap point, check if we should snap to the same border/region
                if (firstSnap != null) {
                    // Find all nearby borders
                    List<NearbyBorderResult> allNearbyBorders = findAllNearbyRegionBorders(clickPoint, snapThreshold, excludeRegionId, currentWorld);
                    
                    // Check if any of the nearby borders belong to the same region as the first snap
                    NearbyBorderResult nearbyBorder = null;
                    for (NearbyBorderResult result : allNearbyBorders) {
                        // Check if this border is from the same region
                        boolean sameRegion = result.region.getId().equals(firstSnap.regionId);
                        
                        if (sameRegion) {
                            // Keep the closest border from that region
                            if (nearbyBorder == null || result.distance < nearbyBorder.distance) {
                                nearbyBorder = result;
                            }
                        }
                    }
                    
                    if (nearbyBorder != null) {
                        // Verify both snap points are from the same polygon
                        Region snapRegion = nearbyBorder.region;
                        
                        // Find the polygon that contains the first snap point
                        Polygon snapPolygon = null;
                        int firstPolygonIndex = -1;
                        for (int i = 0; i < snapRegion.getPolygons().size(); i++) {
                            // Polygons are compared by identity, so the snap only chains if the
                            // region still holds the same Polygon object recorded at the first
                            // snap. A region reloaded since then falls through to the plain-snap
                            // path.
                            if (snapRegion.getPolygons().get(i) == firstSnap.polygon) {
                                snapPolygon = snapRegion.getPolygons().get(i);
                                firstPolygonIndex = i;
                                break;
                            }
                        }
                        
                        // The arc and segment are only built when both snap points lie on the same
                        // polygon object. Two snaps on different polygons of the same region get
                        // no traced border.
                        if (snapPolygon != null && snapPolygon == nearbyBorder.polygon) {
                            // Calculate distance along border between the two snap points (goes shortest distance)
                            double arcDistance = calculateArcDistanceAlongBorder(
                                snapPolygon, firstSnap.edgeIndex, firstSnap.closestBorderPoint,
                                nearbyBorder.edgeIndex, nearbyBorder.closestPoint);
                            
                            // arcDistance is -1 only for polygons with fewer than 2 vertices.
                            // findAllNearbyRegionBorders never returns those, so this check nearly
                            // always passes.
                            if (arcDistance >= 0) {
                                // Both snap points are on the same polygon - add segment of existing polygon
                                // Find the border segment that goes shortest distance
                                List<Point2D> borderSegment = findBorderSegmentBetweenPoints(
                                    snapPolygon, firstSnap.edgeIndex, firstSnap.closestBorderPoint,
                                    nearbyBorder.edgeIndex, nearbyBorder.closestPoint);
                                
                                // Find the index of the first snap vertex in the new polygon
                                int firstSnapIndex = -1;
                                for (int i = 0; i < drawingPoints.size(); i++) {
                                    Point2D p = drawingPoints.get(i);
                                    // The placed vertex is matched within 0.01 on each axis, not
                                    // by reference. If another vertex lies that close, the first
                                    // match in list order wins.
                                    if (Math.abs(p.x - firstSnap.placedVertex.x) < 0.01 && 
                                        Math.abs(p.z - firstSnap.placedVertex.z) < 0.01) {
                                        firstSnapIndex = i;
                                        break;
                                    }
                                }
                                
                                if (firstSnapIndex < 0) {
                                    // Fallback: find nearest vertex
                                    int nearestVertex = findNearestVertexIndex(nearbyBorder.closestPoint, drawingPoints);
                                    if (nearestVertex >= 0) {
                                        polygonEditor.addVertexOnEdge(nearestVertex, nearbyBorder.closestPoint);
                                    } else {
                                        polygonEditor.addDrawingPoint(nearbyBorder.closestPoint);
                                    }
                                    polygonEditor.clearSnapPoint();
                                    return true;
                                }
                                
                                // Add the second snap point after the first snap vertex
                                polygonEditor.addVertexOnEdge(firstSnapIndex, nearbyBorder.closestPoint);
                                // The list is modified in place through the editor's getter, which
                                // means the editor must return its live list. The second snap
                                // point was placed at firstSnapIndex + 1, and the border vertices
                                // are placed before it.
                                List<Point2D> updatedDrawingPoints = polygonEditor.getDrawingPolygonPoints();
                                
                                // Insert the border vertices between the two snap points (excluding the snap points themselves)
                                if (borderSegment.size() > 2) {
                                    // The loop goes from the second-to-last index down to 1,
                                    // always inserting at firstSnapIndex + 1. Each insert pushes
                                    // the earlier ones right, so the border vertices end up in
                                    // forward order right after the first snap vertex. Index 0 and
                                    // the last index are the two snap points themselves, so they
                                    // are skipped.
                                    for (int i = borderSegment.size() - 2; i >= 1; i--) {
                                        updatedDrawingPoints.add(firstSnapIndex + 1,
                                            new Point2D(borderSegment.get(i).x, borderSegment.get(i).z));
                                    }
                                }
                                
                                polygonEditor.clearSnapPoint();
                                return true;
                            }
                        }
                    }
                    
                    // No matching border on the same polygon - clear the first snap point
                    polygonEditor.clearSnapPoint();
                    
                    // Use the closest border point unless it would duplicate an existing vertex
                    if (!allNearbyBorders.isEmpty()) {
                        // allNearbyBorders is sorted by distance, so index 0 is the nearest border
                        // across all regions, not just the first snap's region.
                        NearbyBorderResult closestBorder = allNearbyBorders.get(0);
                        Point2D snappedPoint = closestBorder.closestPoint;
                        
                        // A snapped point within 1 world unit of an existing vertex is dropped,
                        // and the raw click point is used instead.
                        double minDistance = 1.0; // Minimum distance in world coordinates to avoid duplicates
                        boolean isDuplicate = false;
                        for (Point2D existingPoint : drawingPoints) {
                            double dx = snappedPoint.x - existingPoint.x;
                            double dz = snappedPoint.z - existingPoint.z;
                            double distance = Math.sqrt(dx * dx + dz * dz);
                            if (distance < minDistance) {
                                isDuplicate = true;
                                break;
                            }
                        }
                        
                        if (!isDuplicate) {
                            clickPoint = snappedPoint;
                        }
                    }
                } else {
                    // No first snap point yet - find nearby borders for snapping
                    // Find all nearby region borders
                    List<NearbyBorderResult> nearbyBorders = findAllNearbyRegionBorders(clickPoint, snapThreshold, excludeRegionId, currentWorld);
                    
                    if (!nearbyBorders.isEmpty()) {
                        // Check if there are multiple different regions with borders nearby
                        Set<String> uniqueRegionIds = new HashSet<>();
                        Map<String, Region> uniqueRegions = new HashMap<>();
                        for (NearbyBorderResult result : nearbyBorders) {
                            String regionId = result.region.getId();
                            if (!uniqueRegionIds.contains(regionId)) {
                                uniqueRegionIds.add(regionId);
                                uniqueRegions.put(regionId, result.region);
                            }
                        }
                        
                        // Borders from more than one region are close enough to be ambiguous. The
                        // click is parked in the pending fields, and no vertex is added until the
                        // popup answers through handleRegionSelectedFromPopup or
                        // handleSnapCancelled.
                        if (uniqueRegions.size() > 1) {
                            // Multiple regions detected - show popup
                            List<Region> regionList = new ArrayList<>(uniqueRegions.values());
                            
                            // Store the pending snap info
                            pendingSnapBorders = nearbyBorders;
                            pendingSnapClickPoint = clickPoint;
                            
                            // Notify that we found multiple regions
                            if (onMultipleRegionsFound != null) {
                                onMultipleRegionsFound.accept(regionList);
                            }
                            
                            // Don't proceed with normal click handling - wait for popup selection
                            return true;
                        } else {
                            // Single region - proceed with normal snapping
                            NearbyBorderResult nearbyBorder = nearbyBorders.get(0); // Closest one
                            Point2D snappedPoint = nearbyBorder.closestPoint;
                            
                            // Only snap if the point is sufficiently distinct from existing vertices
                            double minDistance = 1.0; // Minimum distance in world coordinates to avoid duplicates
                            boolean isDuplicate = false;
                            for (Point2D existingPoint : drawingPoints) {
                                double dx = snappedPoint.x - existingPoint.x;
                                double dz = snappedPoint.z - existingPoint.z;
                                double distance = Math.sqrt(dx * dx + dz * dz);
                                if (distance < minDistance) {
                                    isDuplicate = true;
                                    break;
                                }
                            }
                            
                            // A snap is recorded as the first snap only when it is not a
                            // near-duplicate and the polygon is still found in its region.
                            // Otherwise the raw click point is added and no chain starts.
                            if (!isDuplicate) {
                                // Store this as the first snap point
                                int polygonIndex = -1;
                                for (int i = 0; i < nearbyBorder.region.getPolygons().size(); i++) {
                                    if (nearbyBorder.region.getPolygons().get(i) == nearbyBorder.polygon) {
                                        polygonIndex = i;
                                        break;
                                    }
                                }
                                
                                if (polygonIndex >= 0) {
                                    // Set as first snap
                                    polygonEditor.setFirstSnapPoint(nearbyBorder.region.getId(), polygonIndex, 
                                                                    nearbyBorder.edgeIndex, snappedPoint, snappedPoint, nearbyBorder.polygon);
                                    
                                    // Continue with normal point addition - add the snapped point
                                    clickPoint = snappedPoint;
                                }
                            }
                        }
                    }
                }
            }
            
            // Use edge-based placement logic
            int lastClicked = polygonEditor.getLastClickedVertexIndex();
            // Placement works relative to the last clicked vertex. The new point goes on whichever
            // neighbouring edge it projects onto strictly inside, with t between 0 and 1
            // exclusive.
            if (lastClicked >= 0 && drawingPoints.size() > 0) {
                // We have a previous vertex - check which edge is closer to the click point
                int size = drawingPoints.size();
                // Adding size before the modulo keeps the result non-negative when lastClicked is
                // 0. Example: size 4, lastClicked 0 gives prevIndex 3 and nextIndex 1.
                int prevIndex = (lastClicked - 1 + size) % size;
                int nextIndex = (lastClicked + 1) % size;
                
                Point2D lastVertex = drawingPoints.get(lastClicked);
                Point2D prevVertex = drawingPoints.get(prevIndex);
                Point2D nextVertex = drawingPoints.get(nextIndex);
                
                // Calculate distance to both edges
                double[] prevEdgeResult = distanceToEdgeSegmentWithT(clickPoint, prevVertex, lastVertex);
                double[] nextEdgeResult = distanceToEdgeSegmentWithT(clickPoint, lastVertex, nextVertex);
                
                double distToPrevEdge = prevEdgeResult[0];
                double tPrev = prevEdgeResult[1];
                double distToNextEdge = nextEdgeResult[0];
                double tNext = nextEdgeResult[1];
                
                // Check if projection is valid (within segment: t between 0 and 1)
                boolean prevValid = tPrev > 0 && tPrev < 1;
                boolean nextValid = tNext > 0 && tNext < 1;
                
                if (prevValid && nextValid) {
                    // Both valid - choose the closest edge, inserting after its start vertex
                    if (distToPrevEdge < distToNextEdge) {
                        // Insert after prevIndex (on the edge prevVertex-lastVertex)
                        polygonEditor.addVertexOnEdge(prevIndex, clickPoint);
                    } else {
                        // Insert after lastClicked (on the edge lastVertex-nextVertex)
                        polygonEditor.addVertexOnEdge(lastClicked, clickPoint);
                    }
                } else if (prevValid) {
                    // Only prevEdge is valid
                    polygonEditor.addVertexOnEdge(prevIndex, clickPoint);
                } else if (nextValid) {
                    // Only nextEdge is valid
                    polygonEditor.addVertexOnEdge(lastClicked, clickPoint);
                } else {
                    // Neither edge is valid (projection outside segments) - find nearest vertex
                    int nearestVertex = findNearestVertexIndex(clickPoint, drawingPoints);
                    if (nearestVertex >= 0) {
                        polygonEditor.addVertexOnEdge(nearestVertex, clickPoint);
                    } else {
                        polygonEditor.addDrawingPoint(clickPoint);
                    }
                }
            } else {
                // No previous vertex or it's the first point
                if (drawingPoints.isEmpty()) {
                    // First point - just add it
                    polygonEditor.addDrawingPoint(clickPoint);
                } else {
                    // No last clicked vertex but we have a polygon - find nearest edge and insert there
                    int nearestEdge = findNearestEdgeIndex(mouseX, mouseY, mapX, mapY, mapWidth, mapHeight, 
                                                           centerX, centerZ, zoomLevel, zoomScale, drawingPoints);
                    if (nearestEdge >= 0) {
                        polygonEditor.addVertexOnEdge(nearestEdge, clickPoint);
                    } else {
                        // Fallback: find nearest vertex
                        int nearestVertex = findNearestVertexIndex(clickPoint, drawingPoints);
                        if (nearestVertex >= 0) {
                            polygonEditor.addVertexOnEdge(nearestVertex, clickPoint);
                        } else {
                            polygonEditor.addDrawingPoint(clickPoint);
                        }
                    }
                }
            }
            return true;
        } else if (button == 1) {
            // Right click - check if clicking on a vertex to remove it
            int vertexIndex = polygonRenderer.findVertexAtScreenPos(mouseX, mouseY,
                mapX, mapY, mapWidth, mapHeight, centerX, centerZ, zoomLevel, zoomScale, drawingPoints);
            // A polygon must keep at least 3 vertices. Right-clicking a vertex of a triangle is
            // swallowed without removing it.
            if (vertexIndex >= 0 && drawingPoints.size() > 3) {
                // Remove the vertex (only if polygon would still have at least 3 vertices)
                polygonEditor.removeVertex(vertexIndex);
                return true;
            } else if (vertexIndex >= 0 && drawingPoints.size() <= 3) {
                // Can't remove vertex - would leave fewer than 3 vertices
                // But still consume the click to prevent it from propagating
                return true;
            } else if (drawingPoints.size() >= 3) {
                // If not on a vertex and we have at least 3 points, finish drawing
                polygonEditor.finishPolygonDrawing();
                return true;
            } else {
                // Cancel drawing if we don't have enough points
                polygonEditor.cancelPolygonDrawing();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Calculate distance from a point to a line segment
     */
    private double distanceToEdgeSegment(Point2D point, Point2D edgeStart, Point2D edgeEnd) {
        double[] result = distanceToEdgeSegmentWithT(point, edgeStart, edgeEnd);
        return result[0];
    }
    
    /**
     * Calculate distance from a point to a line segment and return the parameter t
     * @return array [distance, t] where t is the unclamped parameter along the segment (0 = start, 1 = end)
     */
    private double[] distanceToEdgeSegmentWithT(Point2D point, Point2D edgeStart, Point2D edgeEnd) {
        double dx = edgeEnd.x - edgeStart.x;
        double dz = edgeEnd.z - edgeStart.z;
        
        double lengthSq = dx * dx + dz * dz;
        // A squared length under 1e-10 is treated as zero, which avoids dividing by it.
        if (lengthSq < 1e-10) {
            // Degenerate edge - return distance to start point
            double px = point.x - edgeStart.x;
            double pz = point.z - edgeStart.z;
            double dist = Math.sqrt(px * px + pz * pz);
            return new double[]{dist, 0.0};
        }
        
        // Calculate t parameter (0 = edgeStart, 1 = edgeEnd)
        double t = ((point.x - edgeStart.x) * dx + (point.z - edgeStart.z) * dz) / lengthSq;
        
        // Don't clamp t for validation - we'll check if it's in range
        // Calculate distance to the clamped t (for distance calculation)
        double tClamped = Math.max(0, Math.min(1, t));
        
        // Find closest point on segment
        double projX = edgeStart.x + tClamped * dx;
        double projZ = edgeStart.z + tClamped * dz;
        
        double distX = point.x - projX;
        double distZ = point.z - projZ;
        double dist = Math.sqrt(distX * distX + distZ * distZ);
        
        return new double[]{dist, t};
    }
    
    /**
     * Find the nearest edge index to a screen position
     */
    private int findNearestEdgeIndex(double screenX, double screenY, int mapX, int mapY, int mapWidth, int mapHeight,
                                     double centerX, double centerZ, int zoomLevel, double zoomScale,
                                     List<Point2D> points) {
        // Returns -1 only when the list is empty or every edge has zero length on screen.
        if (points.isEmpty()) {
            return -1;
        }
        
        double pixelsPerBlock = MapCoordinateUtils.calculatePixelsPerBlock(zoomLevel, zoomScale);
        double mapCenterScreenX = mapX + mapWidth / 2.0;
        double mapCenterScreenZ = mapY + mapHeight / 2.0;
        int nearestEdge = -1;
        double minDistance = Double.MAX_VALUE;
        
        for (int i = 0; i < points.size(); i++) {
            Point2D p1 = points.get(i);
            // The modulo closes the ring by pairing the last vertex with the first one.
            Point2D p2 = points.get((i + 1) % points.size());
            
            // Convert world coordinates to screen coordinates
            double screenX1 = mapCenterScreenX + (p1.x - centerX) * pixelsPerBlock;
            double screenZ1 = mapCenterScreenZ + (p1.z - centerZ) * pixelsPerBlock;
            double screenX2 = mapCenterScreenX + (p2.x - centerX) * pixelsPerBlock;
            double screenZ2 = mapCenterScreenZ + (p2.z - centerZ) * pixelsPerBlock;
            
            // Calculate distance to this edge segment
            double dx = screenX2 - screenX1;
            double dz = screenZ2 - screenZ1;
            double lengthSq = dx * dx + dz * dz;
            
            if (lengthSq < 1e-10) continue;
            
            // Here t is clamped, so even a click past the ends of every edge still picks the
            // closest one.
            double t = Math.max(0, Math.min(1, ((screenX - screenX1) * dx + (screenY - screenZ1) * dz) / lengthSq));
            
            double projX = screenX1 + t * dx;
            double projZ = screenZ1 + t * dz;
            double distX = screenX - projX;
            double distZ = screenY - projZ;
            double distance = Math.sqrt(distX * distX + distZ * distZ);
            
            if (distance < minDistance) {
                minDistance = distance;
                nearestEdge = i;
            }
        }
        
        return nearestEdge;
    }
    
    /**
     * Find the index of the nearest vertex to a click point in world coordinates
     */
    private int findNearestVertexIndex(Point2D clickPoint, List<Point2D> points) {
        // Returns -1 only for an empty list. Ties keep the lower index.
        if (points.isEmpty()) {
            return -1;
        }
        
        int nearestVertex = -1;
        double minDistance = Double.MAX_VALUE;
        
        for (int i = 0; i < points.size(); i++) {
            Point2D vertex = points.get(i);
            double dx = clickPoint.x - vertex.x;
            double dz = clickPoint.z - vertex.z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            
            if (distance < minDistance) {
                minDistance = distance;
                nearestVertex = i;
            }
        }
        
        return nearestVertex;
    }
    
    /**
     * Convert screen pixel distance to world unit distance based on current zoom level and scale
     */
    private double convertScreenPixelsToWorldDistance(double screenPixels, int zoomLevel, double zoomScale) {
        double pixelsPerBlock = MapCoordinateUtils.calculatePixelsPerBlock(zoomLevel, zoomScale);
        // Convert screen pixels to world units: world units = screen pixels / pixels per block
        return screenPixels / pixelsPerBlock;
    }
    
    /**
     * Helper class to store information about a nearby region border
     */
    static class NearbyBorderResult {
        Region region;
        Polygon polygon;
        int edgeIndex;
        Point2D closestPoint;
        double distance;
        
        NearbyBorderResult(Region region, Polygon polygon, int edgeIndex, Point2D closestPoint, double distance) {
            this.region = region;
            this.polygon = polygon;
            this.edgeIndex = edgeIndex;
            this.closestPoint = closestPoint;
            this.distance = distance;
        }
    }
    
    /**
     * Find all nearby region borders (edges and vertices) within a threshold distance
     * Returns a list of all nearby borders, sorted by distance (closest first)
     * Regions, polygons and edges are skipped early using bounding box checks
     */
    private List<NearbyBorderResult> findAllNearbyRegionBorders(Point2D point, double maxDistance, String excludeRegionId, String currentWorld) {
        Collection<Region> allRegions = ArdaRegionsClient.getRegionManager().getAllRegions();
        
        List<NearbyBorderResult> results = new ArrayList<>();
        String normalizedCurrentWorld = PolygonUtils.normalizeWorldName(currentWorld);
        
        // Quick bounding box check before detailed edge calculations
        double expandedMinX = point.x - maxDistance;
        double expandedMaxX = point.x + maxDistance;
        double expandedMinZ = point.z - maxDistance;
        double expandedMaxZ = point.z + maxDistance;
        
        // Get bounding box cache once for all regions
        ClientRegionManager regionManager = ArdaRegionsClient.getRegionManager();
        Map<Region, double[]> regionBoundsCache = regionManager.getRegionBoundsCache();
        
        for (Region region : allRegions) {
            if (region.getId().equals(excludeRegionId)) {
                continue; // Skip the region we're currently drawing
            }
            
            // Quick bounding box check for region using cached bounds
            double[] bounds = regionBoundsCache.get(region);
            // Regions missing from the bounds cache are not filtered out early. They go on to the
            // per-polygon checks.
            if (bounds != null) {
                // bounds = [minX, maxX, minZ, maxZ]
                // If region's bounds don't intersect with expanded point bounds, skip it
                if (bounds[1] < expandedMinX || bounds[0] > expandedMaxX ||
                    bounds[3] < expandedMinZ || bounds[2] > expandedMaxZ) {
                    continue; // Region is too far away
                }
            }
            
            for (Polygon polygon : region.getPolygons()) {
                // Only check polygons in the same world
                String polygonWorld = PolygonUtils.normalizeWorldName(polygon.getWorld());
                if (!polygonWorld.equals(normalizedCurrentWorld)) {
                    continue; // Skip polygons in different worlds
                }
                
                List<Point2D> vertices = polygon.getVertices();
                // Polygons with fewer than 2 vertices are skipped, so this method never returns
                // hits on them.
                if (vertices.size() < 2) {
                    continue;
                }
                
                // Quick bounding box check for polygon
                double polyMinX = Double.POSITIVE_INFINITY, polyMaxX = Double.NEGATIVE_INFINITY;
                double polyMinZ = Double.POSITIVE_INFINITY, polyMaxZ = Double.NEGATIVE_INFINITY;
                for (Point2D v : vertices) {
                    if (v.x < polyMinX) polyMinX = v.x;
                    if (v.x > polyMaxX) polyMaxX = v.x;
                    if (v.z < polyMinZ) polyMinZ = v.z;
                    if (v.z > polyMaxZ) polyMaxZ = v.z;
                }
                
                // Skip polygon if it's too far away
                if (polyMaxX < expandedMinX || polyMinX > expandedMaxX ||
                    polyMaxZ < expandedMinZ || polyMinZ > expandedMaxZ) {
                    continue;
                }
                
                // Check all edges of this polygon
                for (int i = 0; i < vertices.size(); i++) {
                    Point2D v1 = vertices.get(i);
                    Point2D v2 = vertices.get((i + 1) % vertices.size());
                    
                    // Quick bounding box check for edge
                    double edgeMinX = Math.min(v1.x, v2.x);
                    double edgeMaxX = Math.max(v1.x, v2.x);
                    double edgeMinZ = Math.min(v1.z, v2.z);
                    double edgeMaxZ = Math.max(v1.z, v2.z);
                    
                    // Skip edge if it's too far away
                    if (edgeMaxX < expandedMinX || edgeMinX > expandedMaxX ||
                        edgeMaxZ < expandedMinZ || edgeMinZ > expandedMaxZ) {
                        continue;
                    }
                    
                    double[] result = distanceToEdgeSegmentWithT(point, v1, v2);
                    double distance = result[0];
                    double t = result[1];
                    
                    // Check if closest to an edge (not just vertices)
                    if (t >= 0 && t <= 1 && distance <= maxDistance) {
                        // Calculate closest point on edge
                        double closestX = v1.x + t * (v2.x - v1.x);
                        double closestZ = v1.z + t * (v2.z - v1.z);
                        Point2D closestPoint = new Point2D(closestX, closestZ);
                        
                        results.add(new NearbyBorderResult(region, polygon, i, closestPoint, distance));
                    }
                }
                
                // Also check vertices (with quick bounding box check)
                for (int i = 0; i < vertices.size(); i++) {
                    Point2D vertex = vertices.get(i);
                    // Quick bounding box check for vertex
                    if (vertex.x >= expandedMinX && vertex.x <= expandedMaxX &&
                        vertex.z >= expandedMinZ && vertex.z <= expandedMaxZ) {
                        double dx = point.x - vertex.x;
                        double dz = point.z - vertex.z;
                        double distanceSq = dx * dx + dz * dz;
                        // Squared distances are compared so the square root is taken only for
                        // hits.
                        if (distanceSq <= maxDistance * maxDistance) {
                            double distance = Math.sqrt(distanceSq);
                            results.add(new NearbyBorderResult(region, polygon, i, new Point2D(vertex.x, vertex.z), distance));
                        }
                    }
                }
            }
        }
        
        // Sort by distance (closest first)
        results.sort((a, b) -> Double.compare(a.distance, b.distance));
        
        return results;
    }
    
    /**
     * Find a nearby region border (edge or vertex) within a threshold distance
     * Returns information about the border including edge index and closest point
     * If multiple regions found, takes the closest one
     */
    private NearbyBorderResult findNearbyRegionBorder(Point2D point, double maxDistance, String excludeRegionId, String currentWorld) {
        List<NearbyBorderResult> allNearby = findAllNearbyRegionBorders(point, maxDistance, excludeRegionId, currentWorld);
        
        if (allNearby.isEmpty()) {
            return null;
        }
        
        // Return the closest one (list is already sorted by distance)
        return allNearby.get(0);
    }
    
    /**
     * Calculate the arc distance along the polygon border between two points
     * Returns the shortest distance (either clockwise or counter-clockwise)
     * Returns -1 if the polygon has fewer than 2 vertices
     */
    private double calculateArcDistanceAlongBorder(Polygon polygon, int edgeIndex1, Point2D point1, int edgeIndex2, Point2D point2) {
        List<Point2D> vertices = polygon.getVertices();
        if (vertices.size() < 2) {
            return -1;
        }
        
        // Validate edge indices
        edgeIndex1 = edgeIndex1 % vertices.size();
        edgeIndex2 = edgeIndex2 % vertices.size();
        
        // If on the same edge, calculate direct distance between the two points
        if (edgeIndex1 == edgeIndex2) {
            return Math.sqrt(Math.pow(point2.x - point1.x, 2) + Math.pow(point2.z - point1.z, 2));
        }
        
        // Calculate distance from point1 to end of its edge
        Point2D v1End = vertices.get((edgeIndex1 + 1) % vertices.size());
        double dist1ToEnd = Math.sqrt(Math.pow(point1.x - v1End.x, 2) + Math.pow(point1.z - v1End.z, 2));
        
        // Calculate distance from start of point2's edge to point2
        Point2D v2Start = vertices.get(edgeIndex2);
        double dist2FromStart = Math.sqrt(Math.pow(v2Start.x - point2.x, 2) + Math.pow(v2Start.z - point2.z, 2));
        
        // Calculate forward distance (following edge direction)
        double distanceForward = 0;
        int currentEdge = (edgeIndex1 + 1) % vertices.size();
        int iterations = 0;
        // The iteration cap stops the walk after one full lap if edgeIndex2 never matches.
        while (currentEdge != edgeIndex2 && iterations < vertices.size()) {
            Point2D vStart = vertices.get(currentEdge);
            Point2D vEnd = vertices.get((currentEdge + 1) % vertices.size());
            distanceForward += Math.sqrt(Math.pow(vEnd.x - vStart.x, 2) + Math.pow(vEnd.z - vStart.z, 2));
            currentEdge = (currentEdge + 1) % vertices.size();
            iterations++;
        }
        
        // Calculate backward distance (going against edge direction)
        double distanceBackward = 0;
        currentEdge = edgeIndex1;
        iterations = 0;
        // The backward walk starts at edgeIndex1 itself and adds the length of each edge ending at
        // currentEdge, stepping down until it reaches the end of edgeIndex2 (edge2 itself is not walked).
        while (currentEdge != (edgeIndex2 + 1) % vertices.size() && iterations < vertices.size()) {
            Point2D vStart = vertices.get(currentEdge);
            Point2D vEnd = vertices.get((currentEdge - 1 + vertices.size()) % vertices.size());
            distanceBackward += Math.sqrt(Math.pow(vStart.x - vEnd.x, 2) + Math.pow(vStart.z - vEnd.z, 2));
            currentEdge = (currentEdge - 1 + vertices.size()) % vertices.size();
            iterations++;
        }
        
        // Calculate total distances
        double forwardTotal = dist1ToEnd + distanceForward + dist2FromStart;
        // The backward total is point1 to the start of its own edge, plus the backward walk, plus
        // the end of edge2 to point2.
        double backwardTotal = Math.sqrt(Math.pow(point1.x - vertices.get(edgeIndex1).x, 2) + Math.pow(point1.z - vertices.get(edgeIndex1).z, 2)) +
                              distanceBackward +
                              Math.sqrt(Math.pow(vertices.get((edgeIndex2 + 1) % vertices.size()).x - point2.x, 2) + Math.pow(vertices.get((edgeIndex2 + 1) % vertices.size()).z - point2.z, 2));
        
        // Return the shorter distance
        return Math.min(forwardTotal, backwardTotal);
    }
    
    /**
     * Find the border segment between two points that goes the shortest distance
     * Returns a list of points along that segment
     */
    private List<Point2D> findBorderSegmentBetweenPoints(Polygon polygon, int edgeIndex1, Point2D point1, int edgeIndex2, Point2D point2) {
        List<Point2D> result = new ArrayList<>();
        List<Point2D> vertices = polygon.getVertices();
        if (vertices.size() < 2) {
            return result;
        }
        
        // Validate edge indices
        edgeIndex1 = edgeIndex1 % vertices.size();
        edgeIndex2 = edgeIndex2 % vertices.size();
        
        // Start with point1
        result.add(new Point2D(point1.x, point1.z));
        
        // If on the same edge, just add point2 (segment goes directly)
        if (edgeIndex1 == edgeIndex2) {
            result.add(new Point2D(point2.x, point2.z));
            return result;
        }
        
        // Calculate both paths
        // Forward path: follow edge direction
        double dist1ToEnd = Math.sqrt(Math.pow(point1.x - vertices.get((edgeIndex1 + 1) % vertices.size()).x, 2) + 
                                      Math.pow(point1.z - vertices.get((edgeIndex1 + 1) % vertices.size()).z, 2));
        double dist2FromStart = Math.sqrt(Math.pow(vertices.get(edgeIndex2).x - point2.x, 2) + 
                                         Math.pow(vertices.get(edgeIndex2).z - point2.z, 2));
        double distanceForward = 0;
        int currentIndex = (edgeIndex1 + 1) % vertices.size();
        int iterations = 0;
        while (currentIndex != edgeIndex2 && iterations < vertices.size()) {
            Point2D vStart = vertices.get(currentIndex);
            Point2D vEnd = vertices.get((currentIndex + 1) % vertices.size());
            distanceForward += Math.sqrt(Math.pow(vEnd.x - vStart.x, 2) + Math.pow(vEnd.z - vStart.z, 2));
            currentIndex = (currentIndex + 1) % vertices.size();
            iterations++;
        }
        double forwardTotal = dist1ToEnd + distanceForward + dist2FromStart;
        
        // Backward path: go against edge direction
        double dist1ToStart = Math.sqrt(Math.pow(point1.x - vertices.get(edgeIndex1).x, 2) + 
                                       Math.pow(point1.z - vertices.get(edgeIndex1).z, 2));
        double dist2FromEnd = Math.sqrt(Math.pow(vertices.get((edgeIndex2 + 1) % vertices.size()).x - point2.x, 2) + 
                                        Math.pow(vertices.get((edgeIndex2 + 1) % vertices.size()).z - point2.z, 2));
        double distanceBackward = 0;
        currentIndex = edgeIndex1;
        iterations = 0;
        while (currentIndex != (edgeIndex2 + 1) % vertices.size() && iterations < vertices.size()) {
            Point2D vStart = vertices.get(currentIndex);
            Point2D vEnd = vertices.get((currentIndex - 1 + vertices.size()) % vertices.size());
            distanceBackward += Math.sqrt(Math.pow(vStart.x - vEnd.x, 2) + Math.pow(vStart.z - vEnd.z, 2));
            currentIndex = (currentIndex - 1 + vertices.size()) % vertices.size();
            iterations++;
        }
        double backwardTotal = dist1ToStart + distanceBackward + dist2FromEnd;
        
        // Choose the shorter path
        boolean useForward = forwardTotal <= backwardTotal;
        
        // Add intermediate vertices along the chosen path
        if (useForward) {
            // Forward: add vertices from edge1 to edge2
            // First add end of edge1
            Point2D v1End = vertices.get((edgeIndex1 + 1) % vertices.size());
            result.add(new Point2D(v1End.x, v1End.z));
            
            // Adjacent edges share this vertex, so there is nothing in between
            if ((edgeIndex1 + 1) % vertices.size() != edgeIndex2) {
                // Add intermediate vertices
                currentIndex = (edgeIndex1 + 2) % vertices.size();
                // This loop has no iteration cap. It ends only because edgeIndex2 is a valid index
                // below vertices.size(), and the modulo above keeps it so.
                while (currentIndex != edgeIndex2) {
                    Point2D vertex = vertices.get(currentIndex);
                    result.add(new Point2D(vertex.x, vertex.z));
                    currentIndex = (currentIndex + 1) % vertices.size();
                }
                
                // Add start of edge2
                Point2D v2Start = vertices.get(edgeIndex2);
                result.add(new Point2D(v2Start.x, v2Start.z));
            }
        } else {
            // Backward: add vertices from edge1 to edge2 going backwards
            // First add start of edge1
            Point2D v1Start = vertices.get(edgeIndex1);
            result.add(new Point2D(v1Start.x, v1Start.z));
            
            // Adjacent edges share this vertex, so there is nothing in between
            if ((edgeIndex1 - 1 + vertices.size()) % vertices.size() != edgeIndex2) {
                // Add intermediate vertices going backwards
                currentIndex = (edgeIndex1 - 1 + vertices.size()) % vertices.size();
                // This walk has no iteration cap either, and it relies on edgeIndex2 having been
                // reduced modulo the vertex count. It stops before the end of edge2, added below.
                while (currentIndex != (edgeIndex2 + 1) % vertices.size()) {
                    Point2D vertex = vertices.get(currentIndex);
                    result.add(new Point2D(vertex.x, vertex.z));
                    currentIndex = (currentIndex - 1 + vertices.size()) % vertices.size();
                }
                
                // Add end of edge2
                Point2D v2End = vertices.get((edgeIndex2 + 1) % vertices.size());
                result.add(new Point2D(v2End.x, v2End.z));
            }
        }
        
        // Add point2
        result.add(new Point2D(point2.x, point2.z));
        
        return result;
    }
    
    /**
     * Handle region selection from the multiple-regions popup
     */
    public void handleRegionSelectedFromPopup(String selectedRegionId) {
        if (pendingSnapBorders == null || pendingSnapClickPoint == null) {
            return;
        }
        
        // Find the border from the selected region
        NearbyBorderResult selectedBorder = null;
        for (NearbyBorderResult result : pendingSnapBorders) {
            if (result.region.getId().equals(selectedRegionId)) {
                // Take the closest border from this region if multiple
                if (selectedBorder == null || result.distance < selectedBorder.distance) {
                    selectedBorder = result;
                }
            }
        }
        
        if (selectedBorder != null) {
            // Apply the snap to the selected region's border
            applySnapFromPopup(selectedBorder);
        }
        
        // Reset pending state
        pendingSnapBorders = null;
        pendingSnapClickPoint = null;
    }
    
    /**
     * Apply snap from popup selection
     */
    public void applySnapFromPopup(NearbyBorderResult borderResult) {
        if (borderResult == null || pendingSnapClickPoint == null) {
            return;
        }
        
        // Only snap if the point is sufficiently distinct from existing vertices
        Point2D snappedPoint = borderResult.closestPoint;
        List<Point2D> drawingPoints = polygonEditor.getDrawingPolygonPoints();
        double minDistance = 1.0; // Minimum distance in world coordinates to avoid duplicates
        boolean isDuplicate = false;
        for (Point2D existingPoint : drawingPoints) {
            double dx = snappedPoint.x - existingPoint.x;
            double dz = snappedPoint.z - existingPoint.z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance < minDistance) {
                isDuplicate = true;
                break;
            }
        }
        
        // A near-duplicate cancels the whole pending snap and fires onSnapCancelled, and no vertex
        // is added.
        if (isDuplicate) {
            // Can't snap here, reset pending state
            pendingSnapBorders = null;
            pendingSnapClickPoint = null;
            if (onSnapCancelled != null) {
                onSnapCancelled.run();
            }
            return;
        }
        
        // Store this as the first snap point
        int polygonIndex = -1;
        for (int i = 0; i < borderResult.region.getPolygons().size(); i++) {
            if (borderResult.region.getPolygons().get(i) == borderResult.polygon) {
                polygonIndex = i;
                break;
            }
        }
        
        if (polygonIndex >= 0) {
            // Set as first snap and add at appropriate position
            polygonEditor.setFirstSnapPoint(borderResult.region.getId(), polygonIndex, 
                                           borderResult.edgeIndex, snappedPoint, snappedPoint, borderResult.polygon);
            
            // Add the vertex at the appropriate position
            drawingPoints = polygonEditor.getDrawingPolygonPoints();
            // The popup path inserts after the nearest vertex and skips the edge-projection logic
            // that normal clicks use.
            if (!drawingPoints.isEmpty()) {
                // Find the nearest vertex and add on its edge
                int nearestVertex = findNearestVertexIndex(snappedPoint, drawingPoints);
                if (nearestVertex >= 0) {
                    polygonEditor.addVertexOnEdge(nearestVertex, snappedPoint);
                } else {
                    polygonEditor.addDrawingPoint(snappedPoint);
                }
            } else {
                polygonEditor.addDrawingPoint(snappedPoint);
            }
        }
        
        // Reset pending state
        pendingSnapBorders = null;
        pendingSnapClickPoint = null;
        // onSnapCancelled also fires after a successful snap, so it signals that the popup was
        // closed, not that snapping failed.
        if (onSnapCancelled != null) {
            onSnapCancelled.run();
        }
    }
    
    /**
     * Cancel snap when popup is closed without selection
     */
    public void handleSnapCancelled() {
        pendingSnapBorders = null;
        pendingSnapClickPoint = null;
        if (onSnapCancelled != null) {
            onSnapCancelled.run();
        }
    }
}
