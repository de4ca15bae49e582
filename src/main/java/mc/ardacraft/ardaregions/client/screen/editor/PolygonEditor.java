package mc.ardacraft.ardaregions.client.screen.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.network.ClientRegionNetworking;
import mc.ardacraft.ardaregions.client.screen.widget.RegionDetailsPanel;
import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;

/**
 * Handles all polygon editing logic for the region map editor.
 * Manages polygon drawing, vertex manipulation, and snapping.
 */
public class PolygonEditor {
    // Polygon drawing state
    private boolean isDrawingPolygon = false;
    /**
     * Vertices as X/Z only. For edits this holds a copy of the polygon's vertices, so changes
     * reach the source only in finishPolygonDrawing.
     */
    private List<Point2D> drawingPolygonPoints = new ArrayList<>();
    private String drawingPolygonRegionId = null;
    /**
     * -1 means a new polygon is being drawn. A value of 0 or more is the index of the polygon
     * being edited in its region or in the temporary list.
     */
    private int drawingPolygonIndex = -1;
    private int draggedVertexIndex = -1;
    private boolean isDraggingVertex = false;
    private int lastClickedVertexIndex = -1;

    /**
     * Represents a snap point on a polygon border.
     */
    public static class SnapPoint {
        public String regionId;
        public int polygonIndex;
        public int edgeIndex; // Index of the edge (between vertex i and i+1)
        public Point2D closestBorderPoint; // The original border point
        public Point2D placedVertex; // The vertex that was actually placed (may be different from closestBorderPoint)
        public Polygon polygon; // Reference to the polygon

        SnapPoint(String regionId, int polygonIndex, int edgeIndex, Point2D closestBorderPoint, Point2D placedVertex, Polygon polygon) {
            this.regionId = regionId;
            this.polygonIndex = polygonIndex;
            this.edgeIndex = edgeIndex;
            this.closestBorderPoint = closestBorderPoint;
            this.placedVertex = placedVertex;
            this.polygon = polygon;
        }
    }

    // Snap point state: first vertex placed on a polygon border
    private SnapPoint firstSnapPoint = null;

    // Callback for map centering
    private Consumer<double[]> onCenterChanged;

    // Reference to the details panel for temporary polygons
    private RegionDetailsPanel regionDetailsPanel;
    
    /**
     * Creates a new PolygonEditor.
     * 
     * @param onCenterChanged Callback for when the map center changes (used for panning to polygon)
     * @param regionDetailsPanel Reference to the details panel for temporary polygons
     */
    public PolygonEditor(Consumer<double[]> onCenterChanged, RegionDetailsPanel regionDetailsPanel) {
        this.onCenterChanged = onCenterChanged;
        this.regionDetailsPanel = regionDetailsPanel;
    }
    
    /**
     * Starts polygon drawing for a region. If drawing a new polygon, polygonIndex should be -1.
     * If editing an existing polygon's vertices, pass the polygon index.
     * 
     * @param regionId The region ID
     * @param polygonIndex The polygon index, or -1 for a new polygon
     */
    public void startPolygonDrawing(String regionId, int polygonIndex) {
        if (polygonIndex < 0) {
            // Drawing a new polygon: start with empty points
            isDrawingPolygon = true;
            drawingPolygonPoints.clear();
            drawingPolygonRegionId = regionId;
            drawingPolygonIndex = -1; // -1 means new polygon
        } else {
            // Editing an existing polygon: load existing vertices into drawing points
            Polygon polygon = null;
            Region region = ArdaRegionsClient.getRegionManager().getRegionsMap().get(regionId);

            // Check if this is a temporary polygon (in a region being created)
            boolean isTemporaryPolygon = region == null || regionId.startsWith("temp_");
            
            // If there is no details panel, a temporary ID falls to the region branch. With a null
            // region it then returns without starting.
            if (isTemporaryPolygon && regionDetailsPanel != null) {
                // Temporary polygon: fetch from details panel
                List<Polygon> temporaryPolygons = regionDetailsPanel.getTemporaryPolygons();
                
                if (polygonIndex < 0 || polygonIndex >= temporaryPolygons.size()) {
                    return;
                }
                polygon = temporaryPolygons.get(polygonIndex);
            } else {
                // Permanent polygon: fetch from region
                if (region == null) {
                    return;
                }
                if (polygonIndex < 0 || polygonIndex >= region.getPolygons().size()) {
                    return;
                }
                polygon = region.getPolygons().get(polygonIndex);
            }
            
            // Copy existing vertices into drawing points (convert to Point2D with only X, Z)
            drawingPolygonPoints.clear();
            for (Point2D vertex : polygon.getVertices()) {
                drawingPolygonPoints.add(new Point2D(vertex.x, vertex.z));
            }
            
            // Pan to the selected polygon
            panToPolygon(polygon);
        }
        
        // Shared reset for both branches. It also clears any snap point left from a previous
        // drawing.
        isDrawingPolygon = true;
        drawingPolygonRegionId = regionId;
        drawingPolygonIndex = polygonIndex;
        draggedVertexIndex = -1;
        isDraggingVertex = false;
        lastClickedVertexIndex = -1;
        firstSnapPoint = null; // Clear any previous snap point
    }
    
    /**
     * Cancels polygon drawing and resets the drawing state without saving.
     */
    public void cancelPolygonDrawing() {
        // firstSnapPoint is not cleared here. startPolygonDrawing and finishPolygonDrawing reset
        // it instead.
        isDrawingPolygon = false;
        drawingPolygonPoints.clear();
        drawingPolygonRegionId = null;
        drawingPolygonIndex = -1;
        draggedVertexIndex = -1;
        isDraggingVertex = false;
        lastClickedVertexIndex = -1;
    }
    
    /**
     * Finishes polygon drawing. For new polygons, adds the drawn polygon to regions.
     * For edited polygons, updates the existing polygon with new vertices.
     */
    public void finishPolygonDrawing() {
        // Fewer than 3 points cannot form an area, so the drawing is discarded without changes.
        if (drawingPolygonRegionId == null || drawingPolygonPoints.size() < 3) {
            // Not a valid polygon (needs at least 3 points)
            cancelPolygonDrawing();
            return;
        }

        // Defaults of 0..256 apply only to new polygons whose Y fields are empty or do not parse.
        int minY = 0;
        int maxY = 256;
        String world = ArdaRegionsClient.getRegionManager().getDefaultPolygonWorldForNew();
        if (drawingPolygonIndex >= 0) {
            // Editing existing polygon: preserve Y bounds from the original polygon
            Polygon originalPolygon = null;
            boolean isTemporaryPolygon = false;
            Region region = ArdaRegionsClient.getRegionManager().getRegionsMap().get(drawingPolygonRegionId);
            
            // The check here uses region != null, while start uses region == null. Both send
            // "temp_" IDs and unknown regions to the temporary list.
            if (region != null && !drawingPolygonRegionId.startsWith("temp_")) {
                // Permanent polygon: get from region
                if (region == null) {
                    cancelPolygonDrawing();
                    return;
                }
                if (drawingPolygonIndex >= region.getPolygons().size()) {
                    cancelPolygonDrawing();
                    return;
                }
                originalPolygon = region.getPolygons().get(drawingPolygonIndex);
            } else {
                // Temporary polygon: get from details panel
                if (regionDetailsPanel == null) {
                    cancelPolygonDrawing();
                    return;
                }
                List<Polygon> temporaryPolygons = regionDetailsPanel.getTemporaryPolygons();
                if (drawingPolygonIndex < 0 || drawingPolygonIndex >= temporaryPolygons.size()) {
                    cancelPolygonDrawing();
                    return;
                }
                originalPolygon = temporaryPolygons.get(drawingPolygonIndex);
                isTemporaryPolygon = true;
            }
            
            // Preserve the Y bounds from the original polygon
            minY = originalPolygon.getMinY();
            maxY = originalPolygon.getMaxY();
            world = originalPolygon.getWorld();
            
            // Create updated polygon with new vertices but same Y bounds
            Polygon editedPolygon = new Polygon(new ArrayList<>(drawingPolygonPoints), minY, maxY, world);
            
            if (isTemporaryPolygon) {
                // Update the temporary polygon in the details panel
                List<Polygon> temporaryPolygons = regionDetailsPanel.getTemporaryPolygons();
                temporaryPolygons.set(drawingPolygonIndex, editedPolygon);
                regionDetailsPanel.updatePolygonButtonWidgets();
            } else {
                // Update the permanent polygon in the region
                List<Polygon> polygons = new ArrayList<>(region.getPolygons());
                polygons.set(drawingPolygonIndex, editedPolygon);
                
                String name = region.getName();
                String description = region.getDescription();
                String selectedParentId = region.getParentId();
                // The discoverable flag defaults to true when the metadata is missing or not a
                // Boolean.
                boolean discoverable = region.getMetadata("discoverable") instanceof Boolean 
                    ? (Boolean) region.getMetadata("discoverable") : true;
                
                ClientRegionNetworking.sendUpdateRegion(
                    drawingPolygonRegionId,
                    name,
                    selectedParentId,
                    description,
                    polygons,
                    discoverable, minY, maxY
                );
            }
        } else {
            // Creating new polygon: read Y bounds from input fields in details panel, or use defaults
            if (regionDetailsPanel != null && regionDetailsPanel.minYField != null) {
                // Each bound is parsed on its own, so a bad min value still lets a valid max value
                // apply, and the reverse.
                try {
                    String minYText = regionDetailsPanel.minYField.method_1882();
                    if (minYText != null && !minYText.isEmpty()) {
                        minY = Integer.parseInt(minYText);
                    }
                } catch (NumberFormatException e) {
                    // Use default if parsing fails
                }
                try {
                    // Only minYField is checked for null before maxYField is read.
                    String maxYText = regionDetailsPanel.maxYField.method_1882();
                    if (maxYText != null && !maxYText.isEmpty()) {
                        maxY = Integer.parseInt(maxYText);
                    }
                } catch (NumberFormatException e) {
                    // Use default if parsing fails
                }
            }
            
            Polygon newPolygon = new Polygon(new ArrayList<>(drawingPolygonPoints), minY, maxY, world);
            
            // Check if this is a temporary region (being created)
            Region region = ArdaRegionsClient.getRegionManager().getRegionsMap().get(drawingPolygonRegionId);
            // For a new region, the polygon stays local in the details panel until the region
            // itself is saved. For an existing region, the whole polygon list is sent at once.
            boolean isCreatingNewRegion = region == null || drawingPolygonRegionId.startsWith("temp_");
            
            if (isCreatingNewRegion && regionDetailsPanel != null) {
                // Add to temporary polygons in details panel
                regionDetailsPanel.addTemporaryPolygon(newPolygon);
            } else if (region != null) {
                // For existing regions, add polygon directly
                List<Polygon> polygons = new ArrayList<>(region.getPolygons());
                polygons.add(newPolygon);
                
                String name = region.getName();
                String description = region.getDescription();
                String selectedParentId = region.getParentId();
                boolean discoverable = region.getMetadata("discoverable") instanceof Boolean 
                    ? (Boolean) region.getMetadata("discoverable") : true;
                
                ClientRegionNetworking.sendUpdateRegion(
                    drawingPolygonRegionId,
                    name,
                    selectedParentId,
                    description,
                    polygons,
                    discoverable, minY, maxY
                );
            }
        }

        // Clear drawing state
        isDrawingPolygon = false;
        drawingPolygonPoints.clear();
        drawingPolygonRegionId = null;
        drawingPolygonIndex = -1;
        draggedVertexIndex = -1;
        isDraggingVertex = false;
        lastClickedVertexIndex = -1;
        firstSnapPoint = null; // Clear snap point
    }
    
    /**
     * Pans the map to center on the average of a polygon's vertices.
     */
    private void panToPolygon(Polygon polygon) {
        // The center is the plain mean of the vertices, not the area centroid. For example, (0,0),
        // (10,0) and (10,10) pan to (6.67, 3.33).
        double totalX = 0;
        double totalZ = 0;
        int pointCount = 0;
        for (Point2D vertex : polygon.getVertices()) {
            totalX += vertex.x;
            totalZ += vertex.z;
            pointCount++;
        }
        if (pointCount > 0 && onCenterChanged != null) {
            double centerX = totalX / pointCount;
            double centerZ = totalZ / pointCount;
            onCenterChanged.accept(new double[]{centerX, centerZ});
        }
    }
    
    /**
     * Checks if drawing a polygon.
     */
    public boolean isDrawingPolygon() {
        return isDrawingPolygon;
    }
    
    /**
     * Gets the points currently being drawn as polygon vertices.
     */
    public List<Point2D> getDrawingPolygonPoints() {
        // This returns the live list, not a copy, so callers that change it change the drawing
        // directly.
        return drawingPolygonPoints;
    }
    
    /**
     * Gets the dragged vertex index.
     */
    public int getDraggedVertexIndex() {
        return draggedVertexIndex;
    }
    
    /**
     * Checks if dragging a vertex.
     */
    public boolean isDraggingVertex() {
        return isDraggingVertex;
    }
    
    /**
     * Gets the last clicked vertex index.
     */
    public int getLastClickedVertexIndex() {
        return lastClickedVertexIndex;
    }
    
    /**
     * Gets the polygon drawing region ID.
     */
    public String getDrawingPolygonRegionId() {
        return drawingPolygonRegionId;
    }
    
    /**
     * Gets the snapped region ID (from the first snap point).
     */
    public String getSnappedRegionId() {
        if (firstSnapPoint != null) {
            return firstSnapPoint.regionId;
        }
        return null;
    }
    
    /**
     * Adds a point to the drawing polygon.
     * 
     * @param point The point to add
     * @return The index of the newly added vertex
     */
    public int addDrawingPoint(Point2D point) {
        drawingPolygonPoints.add(point);
        int newIndex = drawingPolygonPoints.size() - 1;
        lastClickedVertexIndex = newIndex; // Set last clicked to the new vertex
        return newIndex;
    }
    
    /**
     * Sets the dragged vertex index.
     */
    public void setDraggedVertexIndex(int index) {
        this.draggedVertexIndex = index;
    }
    
    /**
     * Sets whether dragging a vertex.
     */
    public void setDraggingVertex(boolean dragging) {
        this.isDraggingVertex = dragging;
    }
    
    /**
     * Sets the last clicked vertex index.
     */
    public void setLastClickedVertexIndex(int index) {
        this.lastClickedVertexIndex = index;
    }
    
    /**
     * Updates the position of a vertex.
     */
    public void updateDraggedVertex(int index, Point2D point) {
        // An out-of-range index is ignored without error.
        if (index >= 0 && index < drawingPolygonPoints.size()) {
            drawingPolygonPoints.set(index, point);
        }
    }
    
    /**
     * Adds a vertex on an edge segment.
     * 
     * @param edgeIndex The index of the vertex after which to insert (the edge is between edgeIndex and edgeIndex+1)
     * @param point The point to insert
     * @return The index of the newly inserted vertex, or -1 if invalid
     */
    public int addVertexOnEdge(int edgeIndex, Point2D point) {
        // The new vertex goes at edgeIndex + 1. When edgeIndex is the last vertex it is appended,
        // which places it on the closing edge back to vertex 0.
        if (edgeIndex >= 0 && edgeIndex < drawingPolygonPoints.size()) {
            int newIndex = edgeIndex + 1;
            drawingPolygonPoints.add(newIndex, point);
            lastClickedVertexIndex = newIndex; // Set last clicked to the new vertex
            return newIndex;
        }
        return -1;
    }
    
    /**
     * Removes a vertex from the polygon being drawn.
     * 
     * @param index The index of the vertex to remove
     */
    public void removeVertex(int index) {
        if (index >= 0 && index < drawingPolygonPoints.size()) {
            drawingPolygonPoints.remove(index);
            // Keeps the selection pointing at the same vertex after the shift, and clears it if
            // the selected vertex itself was removed.
            if (lastClickedVertexIndex == index) {
                lastClickedVertexIndex = -1;
            } else if (lastClickedVertexIndex > index) {
                lastClickedVertexIndex--;
            }
        }
    }
    
    /**
     * Sets the first snap point on a polygon border.
     * 
     * @param regionId The region ID
     * @param polygonIndex The polygon index within the region
     * @param edgeIndex The edge index
     * @param closestBorderPoint The original closest point on the border
     * @param placedVertex The actual vertex that was placed
     * @param polygon The polygon the border belongs to
     */
    public void setFirstSnapPoint(String regionId, int polygonIndex, int edgeIndex, Point2D closestBorderPoint, Point2D placedVertex, Polygon polygon) {
        firstSnapPoint = new SnapPoint(regionId, polygonIndex, edgeIndex, closestBorderPoint, placedVertex, polygon);
    }
    
    /**
     * Gets the first snap point.
     */
    public SnapPoint getFirstSnapPoint() {
        return firstSnapPoint;
    }
    
    /**
     * Clears the snap point.
     */
    public void clearSnapPoint() {
        firstSnapPoint = null;
    }
    
    /**
     * Inserts the border segment between two snap points into the polygon drawing.
     * Only the given border vertices are inserted, as copies.
     * 
     * @param borderVertices List of border vertices between the two snap points
     * @param insertAfterIndex Index after which to insert the vertices
     */
    public void insertBorderSegment(List<Point2D> borderVertices, int insertAfterIndex) {
        // The border vertices are copied as new X/Z points, so later edits do not change the
        // source polygon.
        if (borderVertices == null || borderVertices.isEmpty()) {
            return;
        }
        
        // Insert the border vertices after the snap point index
        if (insertAfterIndex >= 0 && insertAfterIndex < drawingPolygonPoints.size()) {
            for (int i = 0; i < borderVertices.size(); i++) {
                drawingPolygonPoints.add(insertAfterIndex + 1 + i, new Point2D(borderVertices.get(i).x, borderVertices.get(i).z));
            }
        } else {
            // If insertAfterIndex is invalid, append the border vertices
            for (Point2D vertex : borderVertices) {
                drawingPolygonPoints.add(new Point2D(vertex.x, vertex.z));
            }
        }
    }
}
