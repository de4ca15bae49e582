package mc.ardacraft.ardaregions.client.screen.renderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.screen.util.MapCoordinateUtils;
import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.math.PolygonUtils;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Rendert Polygone (Regionen-Umrisse) auf der Karte und Polygon-Zeichnungen
 */
public class PolygonRenderer {
    private final class_327 textRenderer;

    /**
     * The screen height is not used: the scissor rectangle takes the map area's top-left GUI
     * coordinates as they are.
     */
    public PolygonRenderer(class_327 textRenderer, int screenHeight) {
        this.textRenderer = textRenderer;
    }

    /** In Region Editor: nur Polygone der gewählten Welt auf der Karte (ohne gewählte Welt: alle). */
    private static boolean matchesEditorWorld(Polygon polygon) {
        String nw = ArdaRegionsClient.getRegionManager().getNormalizedEditorViewWorld();
        // A null editor world means no world is selected, so every polygon passes the filter.
        if (nw == null) {
            return true;
        }
        // Polygon world names are normalized before comparing, so they match the already
        // normalized editor world even when spelled differently.
        return PolygonUtils.normalizeWorldName(polygon.getWorld()).equals(nw);
    }

    /**
     * Rendert alle Regionen-Polygone auf der Karte
     *
     * @param context      Rendering-Context
     * @param mapX         Map-Anzeigebereich X
     * @param mapY         Map-Anzeigebereich Y
     * @param mapWidth     Map-Anzeigebereich Breite
     * @param mapHeight    Map-Anzeigebereich Höhe
     * @param centerX      Kartenmitte X
     * @param centerZ      Kartenmitte Z
     * @param zoomLevel    Zoom-Level
     * @param zoomScale    Zoom-Skalierung
     * @param selectedRegionId ID der ausgewählten Region (für Highlighting)
     * @param temporaryPolygons Temporäre Polygone
     * @param snappedRegionId ID der Region unter dem Cursor
     */
    public void renderRegionPolygons(class_332 context, int mapX, int mapY, int mapWidth, int mapHeight,
                                      double centerX, double centerZ, int zoomLevel, double zoomScale,
                                      String selectedRegionId, List<Polygon> temporaryPolygons,
                                      String snappedRegionId) {
        Collection<Region> regions = ArdaRegionsClient.getRegionManager().getAllRegions();
        
        // Viewport-Grenzen in Weltkoordinaten
        double[] bounds = MapCoordinateUtils.calculateViewportBounds(centerX, centerZ, mapX, mapY, mapWidth, mapHeight, zoomLevel, zoomScale);
        double worldLeft = bounds[0];
        double worldRight = bounds[1];
        double worldTop = bounds[2];
        double worldBottom = bounds[3];
        
        // Scissor für Map-Bereich setzen (verhindert Zeichnen außerhalb)
        context.method_44379(mapX, mapY, mapX + mapWidth, mapY + mapHeight);
        
        // The try/finally resets the scissor even if drawing throws, so later UI is never clipped
        // to the map area.
        try {
            // Reihenfolge: nicht ausgewählte, dann ausgewählte, dann angesnappte, dann temporäre (überdecken alles)
            
            // 1. Nicht ausgewählte Regionen
            Region selectedRegion = null;
            Region snappedRegion = null;

            // Selected and snapped regions are held back here so they are drawn after all green
            // outlines and end up on top where edges overlap.
            for (Region region : regions) {
                boolean isSelected = region.getId().equals(selectedRegionId);
                // When one region is both selected and snapped, the selected check runs first, so
                // it is drawn red and never purple.
                boolean isSnapped = snappedRegionId != null && region.getId().equals(snappedRegionId);
                
                // Überspringe ausgewählte/angesnappte Regionen beim ersten Durchlauf
                if (isSelected) {
                    // Only one selected and one snapped region are kept. If several regions share
                    // an ID, the last one seen wins and the earlier ones are not drawn at all.
                    selectedRegion = region;
                    continue;
                }
                if (isSnapped) {
                    snappedRegion = region;
                    continue;
                }

                // Grün für nicht ausgewählte Regionen
                int color = 0xFF00FF00; // Vollständig deckend (keine Transparenz)
                
                for (Polygon polygon : region.getPolygons()) {
                    // The world filter runs before the visibility test, so polygons from other
                    // worlds cost no bounding-box work.
                    if (!matchesEditorWorld(polygon)) {
                        continue;
                    }
                    if (isPolygonVisible(polygon, worldLeft, worldRight, worldTop, worldBottom)) {
                        renderPolygon(context, polygon, mapX, mapY, mapWidth, mapHeight,
                                centerX, centerZ, zoomLevel, zoomScale, color);
                    }
                }
            }
            
            // 2. Ausgewählte Region
            if (selectedRegion != null) {
                // Ausgewählte Region (Rot für volle Sichtbarkeit)
                int color = 0xFFFF0000; // Vollständig deckend (keine Transparenz)
                
                for (Polygon polygon : selectedRegion.getPolygons()) {
                    if (!matchesEditorWorld(polygon)) {
                        continue;
                    }
                    if (isPolygonVisible(polygon, worldLeft, worldRight, worldTop, worldBottom)) {
                        renderPolygon(context, polygon, mapX, mapY, mapWidth, mapHeight,
                                centerX, centerZ, zoomLevel, zoomScale, color);
                    }
                }
            }
            
            // 3. Angesnappte Region (nur wenn nicht ausgewählt)
            if (snappedRegion != null && (selectedRegion == null || !snappedRegion.getId().equals(selectedRegion.getId()))) {
                // Angesnappte Region (Lila für Hervorhebung)
                int color = 0xFF800080; // Vollständig deckend (keine Transparenz)
                
                for (Polygon polygon : snappedRegion.getPolygons()) {
                    if (!matchesEditorWorld(polygon)) {
                        continue;
                    }
                    if (isPolygonVisible(polygon, worldLeft, worldRight, worldTop, worldBottom)) {
                        renderPolygon(context, polygon, mapX, mapY, mapWidth, mapHeight,
                                centerX, centerZ, zoomLevel, zoomScale, color);
                    }
                }
            }
            
            // 4. Temporäre Polygone (Gelb für Hervorhebung)
            if (temporaryPolygons != null && !temporaryPolygons.isEmpty()) {
                // Temporary polygons are drawn last and cover every region outline, including the
                // selected one.
                int color = 0xFFFFFF00; // Vollständig deckend (keine Transparenz)
                
                for (Polygon polygon : temporaryPolygons) {
                    if (!matchesEditorWorld(polygon)) {
                        continue;
                    }
                    // Viewport-Culling für temporäre Polygone
                    if (isPolygonVisible(polygon, worldLeft, worldRight, worldTop, worldBottom)) {
                        renderPolygon(context, polygon, mapX, mapY, mapWidth, mapHeight,
                                centerX, centerZ, zoomLevel, zoomScale, color);
                    }
                }
            }
        } finally {
            context.method_44380(); // Scissor zurücksetzen
        }
    }

    /**
     * Rendert Polygon-Zeichnung (neue Region)
     */
    public void renderPolygonDrawing(class_332 context, int mapX, int mapY, int mapWidth, int mapHeight,
                                     double centerX, double centerZ, int zoomLevel, double zoomScale,
                                     List<Point2D> drawingPoints, int draggedVertexIndex, int lastClickedVertexIndex) {
        // With no points there is nothing to draw, and no hint text is shown either.
        if (drawingPoints.isEmpty()) {
            return;
        }
        
        double pixelsPerBlock = MapCoordinateUtils.calculatePixelsPerBlock(zoomLevel, zoomScale);
        double mapCenterScreenX = mapX + mapWidth / 2.0;
        double mapCenterScreenZ = mapY + mapHeight / 2.0;
        
        // Linien: Cyan, vollständig deckend
        int lineColor = 0xFF00FFFF;
        int pointColor = 0xFF00FFFF; // Cyan für Punkte
        int lastClickedColor = 0xFF00008B; // Dunkelblau für letzten angeklickten Punkt
        int draggedPointColor = 0xFFFF00FF; // Magenta (sehr deckend) für gezogenen Punkt (Live-Vorschau)
        int pointSize = 5; // Größere Punkte
        int draggedPointSize = 7; // Noch größerer Punkt während des Ziehens
        
        // Zeichne Linien zwischen den Punkten
        for (int i = 0; i < drawingPoints.size(); i++) {
            Point2D p1 = drawingPoints.get(i);
            // The modulo closes the shape by joining the last point back to the first. With one
            // point the segment runs from the point to itself. With two points the same edge is
            // drawn twice.
            Point2D p2 = drawingPoints.get((i + 1) % drawingPoints.size());
            
            double screenX1 = mapCenterScreenX + (p1.x - centerX) * pixelsPerBlock;
            double screenZ1 = mapCenterScreenZ + (p1.z - centerZ) * pixelsPerBlock;
            double screenX2 = mapCenterScreenX + (p2.x - centerX) * pixelsPerBlock;
            double screenZ2 = mapCenterScreenZ + (p2.z - centerZ) * pixelsPerBlock;
            
            // Viewport culling
            if ((screenX1 >= mapX && screenX1 <= mapX + mapWidth && screenZ1 >= mapY && screenZ1 <= mapY + mapHeight) ||
                (screenX2 >= mapX && screenX2 <= mapX + mapWidth && screenZ2 >= mapY && screenZ2 <= mapY + mapHeight)) {
                // Optimiertes Rendering für kurze Linien
                drawLineOptimized(context, (int) screenX1, (int) screenZ1, (int) screenX2, (int) screenZ2, lineColor);
            }
        }
        
        // Zeichne Punkte
        for (int i = 0; i < drawingPoints.size(); i++) {
            Point2D point = drawingPoints.get(i);
            double screenX = mapCenterScreenX + (point.x - centerX) * pixelsPerBlock;
            double screenZ = mapCenterScreenZ + (point.z - centerZ) * pixelsPerBlock;
            
            // Viewport culling
            if (screenX >= mapX && screenX <= mapX + mapWidth && screenZ >= mapY && screenZ <= mapY + mapHeight) {
                // A dragged vertex takes priority over the last clicked one, both in its color and
                // in its larger size.
                boolean isDragged = i == draggedVertexIndex;
                boolean isLastClicked = i == lastClickedVertexIndex;
                int currentPointSize = isDragged ? draggedPointSize : pointSize;
                int currentPointColor;
                if (isDragged) {
                    currentPointColor = draggedPointColor;
                } else if (isLastClicked) {
                    currentPointColor = lastClickedColor;
                } else {
                    currentPointColor = pointColor;
                }
                
                // Zeichne Punkt als gefülltes Quadrat
                context.method_25294((int) screenX - currentPointSize, (int) screenZ - currentPointSize,
                                    (int) screenX + currentPointSize, (int) screenZ + currentPointSize, currentPointColor);
            }
        }
        
        // Maps shorter than 64 pixels get no hint box, so the box never covers the whole map.
        if (mapHeight < 64) {
            return;
        }

        String line1;
        String line2;
        // Below three points the shape cannot be closed yet. The text counts down the points still
        // needed, for example "2 more" after the first click.
        if (drawingPoints.size() < 3) {
            line1 = "Add points on the map (" + (3 - drawingPoints.size()) + " more to close the shape).";
            line2 = "Right-click to cancel.";
        } else {
            line1 = "Select vertex: click · Add vertex: click edge or empty map · Move: drag vertex";
            line2 = "Delete vertex: right-click it · Finish: right-click empty map";
        }

        int lineHeight = 10;
        int padY = 3;
        int bottomReserve = 38;
        // The hint sits above a reserved strip at the bottom of the map. With mapY=0 and
        // mapHeight=200: line2Y=149, line1Y=138, box from y 135 to 162.
        int line2Y = mapY + mapHeight - bottomReserve - lineHeight - padY;
        int line1Y = line2Y - lineHeight - 1;
        int w1 = textRenderer.method_1727(line1);
        int w2 = textRenderer.method_1727(line2);
        int maxLineW = Math.max(w1, w2);
        int boxPadX = 6;
        // The box is centered on the wider of the two lines. If the text is wider than the map,
        // boxLeft falls left of mapX.
        int boxLeft = mapX + (mapWidth - maxLineW - boxPadX * 2) / 2;
        int boxRight = boxLeft + maxLineW + boxPadX * 2;
        int boxTop = line1Y - padY;
        int boxBottom = line2Y + lineHeight + padY;
        // The alpha value 0xDC leaves the background slightly see-through, unlike the fully opaque
        // outlines.
        context.method_25294(boxLeft, boxTop, boxRight, boxBottom, 0xDC101014);
        // Each line is centered on its own width, so the shorter line is indented inside the box.
        int x1 = mapX + (mapWidth - w1) / 2;
        int x2 = mapX + (mapWidth - w2) / 2;
        // Helle Schrift auf dunklem Hintergrund, zweite Zeile etwas gedämpfter
        context.method_27535(textRenderer, class_2561.method_43470(line1), x1, line1Y, 0xFFECE8E0);
        context.method_27535(textRenderer, class_2561.method_43470(line2), x2, line2Y, 0xFFC4BAB0);
    }

    /**
     * Findet einen Punkt (Vertex), der an der gegebenen Bildschirmposition liegt
     * @param screenX Bildschirm-X-Koordinate
     * @param screenY Bildschirm-Y-Koordinate
     * @param mapX Map-Anzeigebereich X
     * @param mapY Map-Anzeigebereich Y
     * @param mapWidth Map-Anzeigebereich Breite
     * @param mapHeight Map-Anzeigebereich Höhe
     * @param centerX Kartenmitte X
     * @param centerZ Kartenmitte Z
     * @param zoomLevel Zoom-Level
     * @param zoomScale Zoom-Skalierung
     * @param points Liste der Punkte
     * @return Index des Punkts oder -1 wenn keiner gefunden wurde
     */
    public int findVertexAtScreenPos(double screenX, double screenY,
                                     int mapX, int mapY, int mapWidth, int mapHeight,
                                     double centerX, double centerZ, int zoomLevel, double zoomScale,
                                     List<Point2D> points) {
        // The first vertex in list order within 8 pixels is returned, not the closest one.
        // Overlapping vertices therefore resolve to the lower index.
        double hitRadius = 8.0; // Pixel-Radius für Treffer
        double pixelsPerBlock = MapCoordinateUtils.calculatePixelsPerBlock(zoomLevel, zoomScale);
        double mapCenterScreenX = mapX + mapWidth / 2.0;
        double mapCenterScreenZ = mapY + mapHeight / 2.0;
        
        for (int i = 0; i < points.size(); i++) {
            Point2D vertex = points.get(i);
            double vertexScreenX = mapCenterScreenX + (vertex.x - centerX) * pixelsPerBlock;
            double vertexScreenZ = mapCenterScreenZ + (vertex.z - centerZ) * pixelsPerBlock;
            
            double dx = screenX - vertexScreenX;
            // The screen Y passed in is compared against the projected world Z, because the map
            // shows Z along the vertical axis.
            double dz = screenY - vertexScreenZ;
            double distance = Math.sqrt(dx * dx + dz * dz);
            
            if (distance <= hitRadius) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Findet eine Kante (Linie zwischen zwei Vertices) an der gegebenen Bildschirmposition
     * @param screenX Bildschirm-X-Koordinate
     * @param screenY Bildschirm-Y-Koordinate
     * @param mapX Map-Anzeigebereich X
     * @param mapY Map-Anzeigebereich Y
     * @param mapWidth Map-Anzeigebereich Breite
     * @param mapHeight Map-Anzeigebereich Höhe
     * @param centerX Kartenmitte X
     * @param centerZ Kartenmitte Z
     * @param zoomLevel Zoom-Level
     * @param zoomScale Zoom-Skalierung
     * @param points Liste der Punkte
     * @return Index des ersten Punkts der Kante (also zwischen points[index] und points[(index+1)%size]) oder -1 wenn keine Kante gefunden wurde
     */
    public int findEdgeAtScreenPos(double screenX, double screenY,
                                   int mapX, int mapY, int mapWidth, int mapHeight,
                                   double centerX, double centerZ, int zoomLevel, double zoomScale,
                                   List<Point2D> points) {
        // The edge tolerance of 10 pixels is larger than the vertex radius of 8. Callers that test
        // vertices first keep clicks near a corner on the vertex.
        double hitDistance = 10.0; // Pixel-Abstand für Kanten-Treffer
        double pixelsPerBlock = MapCoordinateUtils.calculatePixelsPerBlock(zoomLevel, zoomScale);
        double mapCenterScreenX = mapX + mapWidth / 2.0;
        double mapCenterScreenZ = mapY + mapHeight / 2.0;
        
        for (int i = 0; i < points.size(); i++) {
            Point2D p1 = points.get(i);
            Point2D p2 = points.get((i + 1) % points.size());
            
            // Konvertiere zu Bildschirm-Koordinaten
            double screenX1 = mapCenterScreenX + (p1.x - centerX) * pixelsPerBlock;
            double screenZ1 = mapCenterScreenZ + (p1.z - centerZ) * pixelsPerBlock;
            double screenX2 = mapCenterScreenX + (p2.x - centerX) * pixelsPerBlock;
            double screenZ2 = mapCenterScreenZ + (p2.z - centerZ) * pixelsPerBlock;
            
            // Berechne Distanz vom Punkt zur Linie
            double dx = screenX2 - screenX1;
            double dz = screenZ2 - screenZ1;
            double lengthSq = dx * dx + dz * dz;
            
            // Edges whose ends project onto almost the same pixel are skipped. This avoids
            // dividing by a near-zero length below.
            if (lengthSq < 1e-10) {
                continue; // Sehr kurze Kante, ignorieren
            }
            
            // t is the projection parameter clamped to [0,1], so the distance is measured to the
            // segment and not to the infinite line. Example: ends (0,0) and (10,0) with a click at
            // (15,3) give t=1, and the distance to (10,0) is about 5.8.
            double t = Math.max(0, Math.min(1, ((screenX - screenX1) * dx + (screenY - screenZ1) * dz) / lengthSq));
            double projX = screenX1 + t * dx;
            double projZ = screenZ1 + t * dz;
            
            double distX = screenX - projX;
            double distZ = screenY - projZ;
            double distance = Math.sqrt(distX * distX + distZ * distZ);
            
            if (distance <= hitDistance) {
                return i; // Rückgabe des Index des ersten Punkts der Kante
            }
        }
        return -1;
    }

    /**
     * Prüft, ob ein Polygon im sichtbaren Viewport liegt
     */
    private boolean isPolygonVisible(Polygon polygon,
                                     double worldLeft, double worldRight, double worldTop, double worldBottom) {
        // Berechne Bounding Box des Polygons
        double minX = Double.MAX_VALUE;
        // -MAX_VALUE is used as the start value because Double.MIN_VALUE is the smallest positive
        // double, not the most negative one.
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        
        // If there are no vertices, the bounds stay inverted. The overlap test then fails and the
        // polygon counts as invisible.
        for (Point2D vertex : polygon.getVertices()) {
            minX = Math.min(minX, vertex.x);
            maxX = Math.max(maxX, vertex.x);
            minZ = Math.min(minZ, vertex.z);
            maxZ = Math.max(maxZ, vertex.z);
        }
        
        // Prüfe Überschneidung
        return !(maxX < worldLeft || minX > worldRight || maxZ < worldTop || minZ > worldBottom);
    }

    /**
     * Rendert ein einzelnes Polygon als Umriss (Vektor) mit Mindestdicke
     */
    private void renderPolygon(class_332 context, Polygon polygon, int mapX, int mapY, int mapWidth, int mapHeight,
                               double centerX, double centerZ, int zoomLevel, double zoomScale, int outlineColor) {
        List<Point2D> vertices = polygon.getVertices();
        // Outlines need at least three vertices. Lines and single points stored as polygons are
        // never drawn.
        if (vertices.size() < 3) {
            return;
        }
        
        // Berechne Skalierung
        MapCoordinateUtils.calculatePixelsPerBlock(zoomLevel, zoomScale);
        
        // Konvertiere alle Vertices in Bildschirm-Koordinaten
        List<int[]> screenPoints = new ArrayList<>(vertices.size());
        for (Point2D vertex : vertices) {
            double[] screen = MapCoordinateUtils.worldToScreen(vertex.x, vertex.z,
                    centerX, centerZ,
                    mapX, mapY, mapWidth, mapHeight,
                    zoomLevel, zoomScale);
            // The cast truncates toward zero, so coordinates just left of or above the origin
            // round toward it by up to one pixel.
            screenPoints.add(new int[]{(int) screen[0], (int) screen[1]});
        }
        
        if (screenPoints.size() < 3) {
            return;
        }
        
        // Zeichne Linien mit Mindestdicke (ohne Füllung)
        for (int i = 0; i < screenPoints.size(); i++) {
            int[] p1 = screenPoints.get(i);
            int[] p2 = screenPoints.get((i + 1) % screenPoints.size());
            
            // Viewport-Culling: Prüfe ob Linie im sichtbaren Bereich liegt
            if (isLineVisible(p1[0], p1[1], p2[0], p2[1], mapX, mapY, mapWidth, mapHeight)) {
                drawLineOptimized(context, p1[0], p1[1], p2[0], p2[1], outlineColor);
            }
        }
    }
    
    /**
     * Prüft, ob eine Linie im sichtbaren Viewport liegen kann (für Performance-Optimierung)
     */
    private boolean isLineVisible(int x1, int y1, int x2, int y2, int mapX, int mapY, int mapWidth, int mapHeight) {
        // The map edges count as inside. Only points strictly beyond an edge are flagged.
        boolean p1Left = x1 < mapX;
        boolean p1Right = x1 > mapX + mapWidth;
        boolean p1Top = y1 < mapY;
        boolean p1Bottom = y1 > mapY + mapHeight;
        
        boolean p2Left = x2 < mapX;
        boolean p2Right = x2 > mapX + mapWidth;
        boolean p2Top = y2 < mapY;
        boolean p2Bottom = y2 > mapY + mapHeight;
        
        // Wenn beide Punkte außerhalb auf derselben Seite sind, überspringe
        if ((p1Left && p2Left) || (p1Right && p2Right) || (p1Top && p2Top) || (p1Bottom && p2Bottom)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Optimiertes Linien-Rendering für kurze Linien (wird oft beim Polygon-Zeichnen verwendet)
     * Verwendet direkte Pixel-Zeichnung statt Bresenham für sehr kurze Linien
     */
    private void drawLineOptimized(class_332 context, int x1, int y1, int x2, int y2, int color) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        
        // Für sehr kurze Linien: direkte Pixel-Zeichnung ist schneller
        if (dx < 3 && dy < 3) {
            // Zeichne Start- und Endpunkt direkt
            context.method_25294(x1 - 1, y1 - 1, x1 + 2, y1 + 2, color);
            // A zero-length segment gets only one square.
            if (x1 != x2 || y1 != y2) {
                context.method_25294(x2 - 1, y2 - 1, x2 + 2, y2 + 2, color);
            }
            return;
        }
        
        // Für längere Linien: Bresenham mit 2x2 Rechtecken
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        // err tracks the Bresenham decision error. Each step moves in x, in y or in both, so every
        // step advances at least one pixel along the major axis.
        int err = dx - dy;
        
        int x = x1;
        int y = y1;
        // The step limit equals the major-axis length plus one. This bounds the loop even if the
        // exact endpoint check never hits.
        int maxPixels = Math.max(dx, dy) + 1;
        
        for (int pixelsDrawn = 0; pixelsDrawn < maxPixels; pixelsDrawn++) {
            // Zeichne 2x2 Pixel für bessere Sichtbarkeit
            context.method_25294(x - 1, y - 1, x + 1, y + 1, color);
            
            // Stopping after drawing the endpoint makes sure the last pixel of the segment is
            // included.
            if (x == x2 && y == y2) break;
            
            int e2 = 2 * err;
            if (e2 > -dy) {
                err -= dy;
                x += sx;
            }
            if (e2 < dx) {
                err += dx;
                y += sy;
            }
        }
    }

}
