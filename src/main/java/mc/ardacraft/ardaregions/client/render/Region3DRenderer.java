package mc.ardacraft.ardaregions.client.render;

import java.util.ArrayList;
import java.util.List;

import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;

import net.minecraft.class_243;

public class Region3DRenderer {

    private final RegionRenderContext ctx;

    public Region3DRenderer(RegionRenderContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Renders a region as 3D structures based on its polygons
     * @param region The region to render
     * @param cameraPos The camera position for determining what to render
     * @param renderDistanceSquared Maximum distance squared to render from the camera
     */
    public void renderRegion(Region region, class_243 cameraPos, double renderDistanceSquared) {
        // Missing regions and regions without polygons draw nothing.
        if (region == null || region.getPolygons().isEmpty()) {
            return;
        }

        // Render each polygon in the region if it's within render distance
        for (Polygon polygon : region.getPolygons()) {
            // Check if the polygon is close enough to be rendered
            if (isPolygonWithinRenderDistance(polygon, cameraPos, renderDistanceSquared)) {
                renderPolygon(polygon);
            }
        }
    }

    /**
     * Determines if any part of a polygon is within render distance of the camera
     * @param polygon The polygon to check
     * @param cameraPos The camera position
     * @param renderDistanceSquared The maximum render distance squared
     * @return true if the polygon is within render distance, false otherwise
     */
    private boolean isPolygonWithinRenderDistance(Polygon polygon, class_243 cameraPos, double renderDistanceSquared) {
        if (polygon == null || polygon.getVertices().isEmpty()) {
            return false;
        }

        // Find the bounding box of the polygon
        double minX = Double.MAX_VALUE;
        // Double.MIN_VALUE is the smallest positive double, so the negated maximum is needed as
        // the starting point for a max search.
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;

        for (mc.ardacraft.ardaregions.data.Point2D vertex : polygon.getVertices()) {
            minX = Math.min(minX, vertex.x);
            maxX = Math.max(maxX, vertex.x);
            minZ = Math.min(minZ, vertex.z);
            maxZ = Math.max(maxZ, vertex.z);
        }

        // Get min and max Y from polygon
        int minY = polygon.getMinY();
        int maxY = polygon.getMaxY();

        // Calculate the closest point in the bounding box to the camera
        double closestX = Math.max(minX, Math.min(cameraPos.field_1352, maxX));
        double closestY = Math.max(minY, Math.min(cameraPos.field_1351, maxY));
        double closestZ = Math.max(minZ, Math.min(cameraPos.field_1350, maxZ));

        // Calculate squared distance to the closest point
        double dx = cameraPos.field_1352 - closestX;
        double dy = cameraPos.field_1351 - closestY;
        double dz = cameraPos.field_1350 - closestZ;
        double distanceSquared = dx * dx + dy * dy + dz * dz;

        // Return whether the polygon is within render distance
        return distanceSquared <= renderDistanceSquared;
    }

    /**
     * Renders a single polygon
     * @param polygon The polygon to render
     */
    private void renderPolygon(Polygon polygon) {
        List<mc.ardacraft.ardaregions.data.Point2D> vertices = polygon.getVertices();
        // Polygons with fewer than 3 vertices draw nothing, not even walls.
        if (vertices.size() < 3) {
            return; // Not a valid polygon
        }

        // Minimum and maximum height of the region
        int minY = polygon.getMinY();
        int maxY = polygon.getMaxY();
        double offset = 0.001; // Small offset to avoid z-fighting

        RegionRenderStyle.getOutlineColor();
        // Layers and walls both use the vertical line color
        float[] verticalLineColor = RegionRenderStyle.getVerticalLineColor();

        // Render full filled polygon at the top and bottom
        ctx.color(verticalLineColor[0], verticalLineColor[1], verticalLineColor[2], verticalLineColor[3]);
        // maxY is a block level, so its top surface is maxY + 1. The offset lifts both layers
        // slightly off the block faces.
        renderFilledPolygonLayer(vertices, maxY + 1 + offset, 0.1);
        renderFilledPolygonLayer(vertices, minY + offset, 0.1);

        // Walls are drawn semi-transparent
        float alphaValue = 0.5f;
        // Only the alpha changes, so the walls keep the layer's RGB.
        ctx.color(verticalLineColor[0], verticalLineColor[1], verticalLineColor[2], alphaValue);
        // Render vertical walls (filled quads) between minY and maxY
        renderSolidVerticalWalls(vertices, minY, maxY, offset);
    }

    /**
     * Renders a pillar at the given location
     * @param x X position of the pillar
     * @param minY Minimum Y level
     * @param maxY Maximum Y level
     * @param z Z position of the pillar
     */
    private void renderPillar(double x, int minY, int maxY, double z) {
        // The prism spans one full block around (x, z) and from minY up to the top of maxY. Its 24
        // vertices make 6 quads, a multiple of 4, so endQuads draws them.
        double halfSize = 0.5; // Half of block size

        // Vertex coordinates for a rectangular prism
        double x1 = x - halfSize, x2 = x + halfSize;
        double y1 = minY, y2 = maxY + 1;
        double z1 = z - halfSize, z2 = z + halfSize;

        // Start rendering quads
        ctx.beginQuads();

        // Bottom face
        ctx.vertex(x1, y1, z1);
        ctx.vertex(x2, y1, z1);
        ctx.vertex(x2, y1, z2);
        ctx.vertex(x1, y1, z2);

        // Top face
        ctx.vertex(x1, y2, z2);
        ctx.vertex(x2, y2, z2);
        ctx.vertex(x2, y2, z1);
        ctx.vertex(x1, y2, z1);

        // Front face
        ctx.vertex(x1, y1, z1);
        ctx.vertex(x1, y2, z1);
        ctx.vertex(x2, y2, z1);
        ctx.vertex(x2, y1, z1);

        // Back
        ctx.vertex(x2, y1, z2);
        ctx.vertex(x2, y2, z2);
        ctx.vertex(x1, y2, z2);
        ctx.vertex(x1, y1, z2);

        // Left
        ctx.vertex(x1, y1, z2);
        ctx.vertex(x1, y2, z2);
        ctx.vertex(x1, y2, z1);
        ctx.vertex(x1, y1, z1);

        // Right
        ctx.vertex(x2, y1, z1);
        ctx.vertex(x2, y2, z1);
        ctx.vertex(x2, y2, z2);
        ctx.vertex(x2, y1, z2);

        ctx.endQuads();
    }

    /**
     * Renders a filled polygon layer at a specific y-level
     * @param vertices Polygon vertices
     * @param yLevel Y level to render at
     * @param thickness Thickness of the layer
     */
    private void renderFilledPolygonLayer(List<mc.ardacraft.ardaregions.data.Point2D> vertices, double yLevel, double thickness) {
        if (vertices.size() < 3) {
            return; // Need at least 3 vertices for a polygon
        }

        // Start rendering quads
        ctx.beginQuads();

        // Ear clipping: each triangle is cut off at a convex corner with no other vertex inside it,
        // so concave polygons (such as an L shape) are filled only inside their outline
        List<Integer> open = new ArrayList<>();
        double area = 0;
        for (int i = 0; i < vertices.size(); i++) {
            open.add(i);
            area += cross(vertices.get(0), vertices.get(i), vertices.get((i + 1) % vertices.size()));
        }

        while (open.size() > 2) {
            int n = open.size();
            int ear = -1;
            for (int k = 0; k < n && ear < 0; k++) {
                Point2D a = vertices.get(open.get((k + n - 1) % n));
                Point2D b = vertices.get(open.get(k));
                Point2D c = vertices.get(open.get((k + 1) % n));
                boolean isEar = cross(a, b, c) * area > 0;
                for (int j = 0; j < n && isEar; j++) {
                    Point2D p = vertices.get(open.get(j));
                    isEar = j == k || j == (k + 1) % n || j == (k + n - 1) % n
                            || cross(a, b, p) * area < 0 || cross(b, c, p) * area < 0 || cross(c, a, p) * area < 0;
                }
                ear = isEar ? k : -1;
            }
            // A degenerate or self-crossing outline may have no ear; its first corner is cut off then
            ear = Math.max(ear, 0);
            mc.ardacraft.ardaregions.data.Point2D first = vertices.get(open.get((ear + n - 1) % n));
            mc.ardacraft.ardaregions.data.Point2D v1 = vertices.get(open.get(ear));
            mc.ardacraft.ardaregions.data.Point2D v2 = vertices.get(open.get((ear + 1) % n));
            open.remove(ear);
            double firstX = first.x + 0.5; // Center on block
            double firstZ = first.z + 0.5;

            double x1 = v1.x + 0.5;
            double z1 = v1.z + 0.5;
            double x2 = v2.x + 0.5;
            double z2 = v2.z + 0.5;

            // Upper face (top layer)
            ctx.vertex(firstX, yLevel + thickness, firstZ);
            ctx.vertex(x1, yLevel + thickness, z1);
            ctx.vertex(x2, yLevel + thickness, z2);
            ctx.vertex(x2, yLevel + thickness, z2);  // Duplicate for quad

            // Lower face (bottom layer)
            ctx.vertex(firstX, yLevel, firstZ);
            ctx.vertex(x2, yLevel, z2);
            ctx.vertex(x1, yLevel, z1);
            ctx.vertex(x1, yLevel, z1);  // Duplicate for quad

            // Side face (connecting upper and lower)
            ctx.vertex(firstX, yLevel, firstZ);
            ctx.vertex(firstX, yLevel + thickness, firstZ);
            ctx.vertex(x1, yLevel + thickness, z1);
            ctx.vertex(x1, yLevel, z1);

            // Side face
            ctx.vertex(x1, yLevel, z1);
            ctx.vertex(x1, yLevel + thickness, z1);
            ctx.vertex(x2, yLevel + thickness, z2);
            ctx.vertex(x2, yLevel, z2);

            // Side face
            ctx.vertex(x2, yLevel, z2);
            ctx.vertex(x2, yLevel + thickness, z2);
            ctx.vertex(firstX, yLevel + thickness, firstZ);
            ctx.vertex(firstX, yLevel, firstZ);
        }
        ctx.endQuads();
    }

    /** Twice the signed area of the triangle a, b, c in the XZ plane (positive when counter-clockwise). */
    private static double cross(Point2D a, Point2D b, Point2D c) {
        return (b.x - a.x) * (c.z - a.z) - (b.z - a.z) * (c.x - a.x);
    }

    /**
     * Renders solid vertical walls between polygon points
     * @param vertices Polygon vertices
     * @param minY Minimum Y level
     * @param maxY Maximum Y level
     * @param offset Small offset to avoid z-fighting
     */
    private void renderSolidVerticalWalls(List<mc.ardacraft.ardaregions.data.Point2D> vertices, int minY, int maxY, double offset) {
        double y1 = minY + offset;
        double y2 = maxY + 1 + offset;

        // Begin quads for the walls
        ctx.beginQuads();

        // Create a wall between each adjacent pair of vertices
        for (int i = 0; i < vertices.size(); i++) {
            mc.ardacraft.ardaregions.data.Point2D v1 = vertices.get(i);
            // The index wraps so the last vertex joins back to the first. n vertices give n walls
            // and 4n vertices.
            mc.ardacraft.ardaregions.data.Point2D v2 = vertices.get((i + 1) % vertices.size());

            // Get coordinates for this edge (centered on blocks)
            double x1 = v1.x + 0.5;
            double z1 = v1.z + 0.5;
            double x2 = v2.x + 0.5;
            double z2 = v2.z + 0.5;

            // 1. Bottom left
            ctx.vertex(x1, y1, z1);

            // 2. Top left
            ctx.vertex(x1, y2, z1);

            // 3. Top right
            ctx.vertex(x2, y2, z2);

            // 4. Bottom right
            ctx.vertex(x2, y1, z2);
        }

        // End quads
        ctx.endQuads();
    }

    /**
     * Renders a polygon outline at a specific y-level
     * @param vertices Polygon vertices
     * @param yLevel Y level to render at
     */
    private void renderPolygonOutline(List<mc.ardacraft.ardaregions.data.Point2D> vertices, double yLevel) {
        // The sink closes the loop itself, so the first vertex is not repeated here. Two vertices
        // draw the same segment out and back.
        if (vertices.size() < 2) {
            return; // Need at least 2 vertices for a line
        }

        // Begin line loop
        ctx.beginLineLoop();

        // Add all vertices to the line loop
        for (mc.ardacraft.ardaregions.data.Point2D vertex : vertices) {
            // Add 0.5 to center on blocks
            ctx.vertex(vertex.x + 0.5, yLevel, vertex.z + 0.5);
        }

        // End line loop
        ctx.endLineLoop();
    }
}
