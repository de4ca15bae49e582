package mc.ardacraft.ardaregions.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;

/**
 * Static helpers for 2D ray-casting point-in-polygon and region hierarchy resolution.
 */
public class PolygonUtils {

    /**
     * Signed area in the XZ plane (shoelace formula). Used as tie-breaker for deepest region (smaller = tighter).
     */
    public static double signedPolygonAreaXz(Polygon polygon) {
        // The sign follows vertex order: counter-clockwise in X/Z gives a positive result and
        // clockwise a negative one. Callers that need a size take the absolute value.
        java.util.List<Point2D> vertices = polygon.getVertices();
        int n = vertices.size();
        // Fewer than three vertices enclose nothing and count as zero area. A region made only of
        // such polygons therefore wins the smallest-area tie-break.
        if (n < 3) {
            return 0.0;
        }
        double sum = 0.0;
        for (int i = 0; i < n; i++) {
            Point2D a = vertices.get(i);
            // The modulo wraps the last vertex back to the first, which closes the ring without a
            // repeated vertex. Example: square (0,0),(2,0),(2,2),(0,2) gives terms 0+4+4+0=8, so
            // the area is 4.
            Point2D b = vertices.get((i + 1) % n);
            sum += a.x * b.z - b.x * a.z;
        }
        return 0.5 * sum;
    }

    /**
     * Sum of |signed area| over the region's polygons in the given normalized world (all worlds if null).
     */
    public static double totalPolygonAreaXzForWorld(Region region, String normalizedWorld) {
        double total = 0.0;
        for (Polygon polygon : region.getPolygons()) {
            // A null world means no filter. Polygon worlds are normalized first, so "ns:world"
            // matches "world".
            if (normalizedWorld != null) {
                String pw = normalizeWorldName(polygon.getWorld());
                if (!normalizedWorld.equals(pw)) {
                    continue;
                }
            }
            // Absolute value so polygons wound in opposite directions add up instead of
            // cancelling.
            total += Math.abs(signedPolygonAreaXz(polygon));
        }
        return total;
    }

    /**
     * Check if a point is inside a polygon using ray casting algorithm.
     * Casts a ray from the point to the right and counts intersections with polygon edges.
     */
    public static boolean isPointInPolygon(Point2D point, Polygon polygon) {
        java.util.List<Point2D> vertices = polygon.getVertices();
        int n = vertices.size();

        // Degenerate polygons never contain anything.
        if (n < 3) {
            return false;
        }

        // Even-odd rule: areas covered twice by a self-crossing outline count as outside.
        int intersections = 0;
        for (int i = 0; i < n; i++) {
            Point2D p1 = vertices.get(i);
            Point2D p2 = vertices.get((i + 1) % n);

            // Check if ray intersects this edge
            if (rayIntersectsSegment(point, p1, p2)) {
                intersections++;
            }
        }

        // Odd number of intersections = inside
        return (intersections % 2) == 1;
    }

    /**
     * Check if a horizontal ray from point to the right intersects a line segment.
     *
     * @param point the point to test
     * @param segStart segment start
     * @param segEnd segment end
     * @return true if ray intersects segment
     */
    private static boolean rayIntersectsSegment(Point2D point, Point2D segStart, Point2D segEnd) {
        // Ensure segStart.z <= segEnd.z for simpler logic
        if (segStart.z > segEnd.z) {
            // Swapping puts the lower z first, so the half-open test below works for either edge
            // direction.
            Point2D temp = segStart;
            segStart = segEnd;
            segEnd = temp;
        }

        // Ray is horizontal from point going right (+x direction)

        // Check if segment straddles the ray's horizontal line
        if (point.z < segStart.z || point.z >= segEnd.z) {
            // Half-open interval [lower z, upper z): when the ray passes exactly through a vertex,
            // only one of the two edges meeting there counts, so the vertex is not counted twice.
            // Exactly horizontal edges always fail this test.
            return false;
        }

        // Calculate x-intersection of segment with ray's horizontal line
        double segDeltaX = segEnd.x - segStart.x;
        double segDeltaZ = segEnd.z - segStart.z;

        // Handle horizontal segments
        if (Math.abs(segDeltaZ) < 1e-10) {
            return false; // Horizontal segments don't count
        }

        // t lies in [0,1). Example: edge (0,0)-(4,2) and point z=1 give t=0.5 and intersectionX=2.
        double t = (point.z - segStart.z) / segDeltaZ;
        double intersectionX = segStart.x + t * segDeltaX;

        // Ray intersects if intersection point is to the right of the point
        return point.x < intersectionX;
    }

    /**
     * Check if a player's position is within a region (including Y bounds and world).
     *
     * @param playerX player X coordinate
     * @param playerY player Y coordinate
     * @param playerZ player Z coordinate
     * @param world world name
     * @param region region to check
     * @return true if player is inside region
     */
    public static boolean isPlayerInRegion(double playerX, int playerY, double playerZ, String world, Region region) {
        // A region is the union of its polygons. Each polygon applies its own world and Y bounds,
        // and the first polygon that matches all three decides.
        Point2D playerPoint = new Point2D(playerX, playerZ);
        String normalizedWorld = normalizeWorldName(world);

        // Check if player is in any of the region's polygons
        for (Polygon polygon : region.getPolygons()) {
            // Compare normalized world names
            String polygonWorld = normalizeWorldName(polygon.getWorld());
            if (!polygonWorld.equals(normalizedWorld)) {
                continue;
            }

            // Check Y bounds
            if (!polygon.isWithinYBounds(playerY)) {
                continue;
            }

            // Check XZ bounds using ray casting
            if (isPointInPolygon(playerPoint, polygon)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compute axis-aligned bounding box of a polygon in XZ space.
     * @return {minX, maxX, minZ, maxZ} or null if the polygon has no vertices
     */
    private static double[] computePolygonBounds(Polygon polygon) {
        List<Point2D> vertices = polygon.getVertices();
        // Returns null when the polygon has no vertices.
        if (vertices.isEmpty()) return null;

        double minX = vertices.get(0).x;
        double maxX = vertices.get(0).x;
        double minZ = vertices.get(0).z;
        double maxZ = vertices.get(0).z;

        for (Point2D v : vertices) {
            if (v.x < minX) minX = v.x;
            if (v.x > maxX) maxX = v.x;
            if (v.z < minZ) minZ = v.z;
            if (v.z > maxZ) maxZ = v.z;
        }
        return new double[]{minX, maxX, minZ, maxZ};
    }

    /**
     * Compute axis-aligned bounding box of a region (union of all polygon bounds) in XZ space.
     * @return {minX, maxX, minZ, maxZ} or null if no polygon has vertices
     */
    public static double[] computeRegionBounds(Region region) {
        List<Polygon> polygons = region.getPolygons();
        if (polygons.isEmpty()) return null;

        // Infinite seeds let the first real bound replace them. If they are still infinite at the
        // end, no polygon had a vertex.
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;

        for (Polygon p : polygons) {
            double[] b = computePolygonBounds(p);
            if (b != null) {
                if (b[0] < minX) minX = b[0];
                if (b[1] > maxX) maxX = b[1];
                if (b[2] < minZ) minZ = b[2];
                if (b[3] > maxZ) maxZ = b[3];
            }
        }
        if (minX == Double.POSITIVE_INFINITY) return null;
        return new double[]{minX, maxX, minZ, maxZ};
    }

    /**
     * Check if a point is inside an axis-aligned bounding box.
     */
    private static boolean isPointInBounds(double x, double z, double[] bounds) {
        if (bounds == null) return false;
        // Edges are inclusive, so points on the box border still reach the exact test.
        return x >= bounds[0] && x <= bounds[1] && z >= bounds[2] && z <= bounds[3];
    }

    /**
     * Find all regions that contain a player's position.
     * This enables the hierarchy pattern where multiple regions can contain a position.
     *
     * Uses bounding box pruning: regions whose bounding box does not contain (x, z) are skipped
     * before the exact point-in-polygon check.
     *
     * @param playerX player X coordinate
     * @param playerY player Y coordinate
     * @param playerZ player Z coordinate
     * @param world world name
     * @param regions collection of regions to check
     * @return list of containing regions (in iteration order of {@code regions})
     */
    public static List<Region> findContainingRegions(double playerX, int playerY, double playerZ,
                                                      String world, Collection<Region> regions) {
        List<Region> containingRegions = new ArrayList<>();
        String normalizedWorld = normalizeWorldName(world);

        // Phase 1: Precompute bounding boxes (once per region)
        Map<Region, double[]> regionBounds = new HashMap<>();
        // Regions whose polygons have no vertices get no entry and are dropped in phase 2.
        for (Region region : regions) {
            double[] b = computeRegionBounds(region);
            if (b != null) {
                regionBounds.put(region, b);
            }
        }

        // Phase 2: Filter by world and bounding box first
        List<Region> candidateRegions = new ArrayList<>();
        // The bounding box spans polygons in every world, so it is only a coarse filter. Phase 3
        // repeats the world check and the Y check for each polygon.
        for (Region region : regions) {
            boolean hasMatchingWorld = false;
            for (Polygon polygon : region.getPolygons()) {
                if (normalizeWorldName(polygon.getWorld()).equals(normalizedWorld)) {
                    hasMatchingWorld = true;
                    break;
                }
            }
            if (!hasMatchingWorld) continue;

            double[] bounds = regionBounds.get(region);
            if (bounds != null && isPointInBounds(playerX, playerZ, bounds)) {
                candidateRegions.add(region);
            }
        }

        // Phase 3: Exact point-in-polygon check only on candidates
        for (Region region : candidateRegions) {
            // The raw world is passed here; isPlayerInRegion normalizes it itself.
            if (isPlayerInRegion(playerX, playerY, playerZ, world, region)) {
                containingRegions.add(region);
            }
        }

        return containingRegions;
    }

    /**
     * Build a hierarchy chain for displaying nested regions.
     * Follows parent chain from deepest region to root, then reverses to show root → deepest.
     *
     * @param containingRegions list of all regions that contain the player
     * @param allRegions map of all regions by ID (for parent lookups)
     * @return ordered list from root to deepest region
     */
    public static List<Region> buildHierarchyChain(List<Region> containingRegions, Map<String, Region> allRegions) {
        if (containingRegions.isEmpty()) {
            return Collections.emptyList();
        }

        // Deepest by hierarchy depth, then smallest area across all worlds
        Region deepest = pickByDepthThenMinArea(containingRegions, allRegions, null);

        List<Region> hierarchyChain = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        Region current = deepest;
        // The walk stops at a region without a parent, at a parent id missing from allRegions, or
        // at an id already visited.
        while (current != null) {
            // Stop on cyclic parent links
            if (!visited.add(current.getId())) {
                break;
            }
            hierarchyChain.add(current);
            String parentId = current.getParentId();
            if (parentId == null) {
                break;
            }
            current = allRegions.get(parentId);
        }
        // Reversed so the root comes first and the deepest region last.
        Collections.reverse(hierarchyChain);
        return hierarchyChain;
    }

    /**
     * Calculate the depth of a region in the hierarchy tree.
     * Depth is 0 for root regions (no parent), 1 for children of roots, etc.
     * 
     * @param region the region to check
     * @param allRegions map of all regions by ID (for parent lookups)
     * @return depth in hierarchy (0 = root, 1 = child of root, etc.)
     */
    public static int calculateRegionDepth(Region region, Map<String, Region> allRegions) {
        int depth = 0;
        String currentParentId = region.getParentId();
        Set<String> visited = new HashSet<>();
        // Seeding the region's own id stops a parent link that points back to it.
        visited.add(region.getId());

        // Example cycle: A has parent B and B has parent A. A gets depth 1.
        while (currentParentId != null && !visited.contains(currentParentId)) {
            // Depth is incremented before the lookup, so a parent id missing from the map still
            // adds one level.
            depth++;
            Region parent = allRegions.get(currentParentId);
            if (parent == null) {
                break; // Parent not found, stop traversal
            }
            visited.add(currentParentId);
            currentParentId = parent.getParentId();
        }

        return depth;
    }

    /**
     * Deepest in hierarchy wins (max depth); tie → smallest total polygon area; then first in iteration.
     */
    public static Region pickByDepthThenMinArea(
            Collection<Region> candidates,
            Map<String, Region> allRegions,
            String normalizedWorld) {
        Region best = null;
        // Depths are at least 0, so the first candidate always becomes best. An empty collection
        // returns null.
        int maxDepth = -1;
        double bestArea = Double.POSITIVE_INFINITY;
        for (Region region : candidates) {
            int depth = calculateRegionDepth(region, allRegions);
            double area = totalPolygonAreaXzForWorld(region, normalizedWorld);
            if (depth > maxDepth) {
                maxDepth = depth;
                bestArea = area;
                best = region;
            } else if (depth == maxDepth && area < bestArea) {
                maxDepth = depth;
                bestArea = area;
                best = region;
            }
        }
        return best;
    }

    /**
     * Deepest region containing the point: maximize hierarchy depth to leaves; tie → smallest polygon area; tie → first in iteration order.
     */
    public static Region findDeepestContainingRegion(
            double playerX,
            int playerY,
            double playerZ,
            String world,
            Map<String, Region> allRegions) {
        // Every region is scanned; phase 1 computes bounding boxes for all of them on each call.
        List<Region> containing = findContainingRegions(playerX, playerY, playerZ, world, allRegions.values());
        if (containing.isEmpty()) {
            return null;
        }
        return pickByDepthThenMinArea(containing, allRegions, normalizeWorldName(world));
    }

    /**
     * Normalize dimension id for comparison by stripping the namespace before the first colon.
     */
    public static String normalizeWorldName(String worldName) {
        if (worldName == null || worldName.isEmpty()) {
            return worldName;
        }
        int colonIndex = worldName.indexOf(':');
        // Only text after the first colon is kept: "a:b:c" becomes "b:c". A string ending in a
        // colon, such as "world:", stays unchanged. Null and empty input are returned as is.
        if (colonIndex >= 0 && colonIndex < worldName.length() - 1) {
            return worldName.substring(colonIndex + 1);
        }
        return worldName;
    }
}
