/*
 * Encodes a region-creation request into a buffer and decodes it back, then turns the decoded
 * record into a Region. write and read must mirror each other field for field: id, name, optional
 * parent id, description, polygon list, region-wide Y bounds, then the discoverable flag. Each
 * polygon carries its own vertices, Y bounds and world in the same way. toRegion puts the
 * description, Y bounds and discoverability into a metadata map rather than into separate
 * constructor arguments.
 */
package mc.ardacraft.ardaregions.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;

import net.minecraft.class_2540;

/**
 * Client-to-server payload for creating new regions.
 * Contains all data needed to create a region including ID, name, parent, polygons, Y bounds, and discoverability.
 */
public record CreateRegionPayload(
    String id,
    String name,
    String parentId,
    String description,
    List<Polygon> polygons,
    int minY,
    int maxY,
    boolean discoverable
) {
    public static void write(class_2540 buf, CreateRegionPayload payload) {
        // Region ID and name
        buf.method_10814(payload.id);
        buf.method_10814(payload.name);
        
        // Parent ID (nullable)
        buf.writeBoolean(payload.parentId != null);
        // A presence flag comes before the parent id so that a null parent survives the round
        // trip; read checks the same flag before reading the string.
        if (payload.parentId != null) {
            buf.method_10814(payload.parentId);
        }
        
        // Description (nullable)
        buf.method_10814(payload.description != null ? payload.description : "");
        
        // Polygons
        buf.writeInt(payload.polygons.size());
        // The polygon count goes out as a plain int, and read loops exactly that many times, so a
        // count of zero gives an empty polygon list.
        for (Polygon polygon : payload.polygons) {
            writePolygon(buf, polygon);
        }

        // These region-wide Y bounds come after all polygons, each of which has its own bounds, so
        // read has to take them from this same position.
        buf.writeInt(payload.minY);
        buf.writeInt(payload.maxY);

        // Discoverability
        buf.writeBoolean(payload.discoverable);
    }

    public static CreateRegionPayload read(class_2540 buf) {
        // Region ID and name
        String id = buf.method_19772();
        String name = buf.method_19772();
        
        // Parent ID (nullable)
        String parentId = null;
        if (buf.readBoolean()) {
            parentId = buf.method_19772();
        }
        
        // Description (empty if none)
        String description = buf.method_19772();
        
        // Polygons
        int polygonCount = buf.readInt();
        List<Polygon> polygons = new ArrayList<>();
        for (int i = 0; i < polygonCount; i++) {
            polygons.add(readPolygon(buf));
        }

        int minY = buf.readInt();
        int maxY = buf.readInt();

        // Discoverability
        boolean discoverable = buf.readBoolean();

        return new CreateRegionPayload(id, name, parentId, description, polygons, minY, maxY, discoverable);
    }

    private static void writePolygon(class_2540 buf, Polygon polygon) {
        // Vertices
        buf.writeInt(polygon.getVertices().size());
        // Each vertex is only two doubles, x then z; height lives in the polygon's Y bounds, not
        // in its vertices.
        for (Point2D vertex : polygon.getVertices()) {
            buf.writeDouble(vertex.x);
            buf.writeDouble(vertex.z);
        }
        
        // Bounds
        buf.writeInt(polygon.getMinY());
        buf.writeInt(polygon.getMaxY());
        
        // World
        buf.method_10814(polygon.getWorld());
    }

    /**
     * Mirrors writePolygon: vertex count, x/z pairs, min and max Y, then the world string.
     */
    private static Polygon readPolygon(class_2540 buf) {
        // Vertices
        int vertexCount = buf.readInt();
        List<Point2D> vertices = new ArrayList<>();
        for (int i = 0; i < vertexCount; i++) {
            double x = buf.readDouble();
            double z = buf.readDouble();
            vertices.add(new Point2D(x, z));
        }
        
        // Bounds
        int minY = buf.readInt();
        int maxY = buf.readInt();
        
        // World
        String world = buf.method_19772();
        
        return new Polygon(vertices, minY, maxY, world);
    }

    /**
     * Convert this payload to a Region instance.
     * Adds description, Y bounds and discoverability to metadata.
     */
    public Region toRegion() {
        Map<String, Object> metadata = new HashMap<>();
        // A null description is written as an empty string, so after a round trip it arrives as ""
        // and this check leaves it out of the metadata.
        if (description != null && !description.isEmpty()) {
            metadata.put("description", description);
        }
        // Store Y bounds in metadata
        metadata.put("minY", minY);
        metadata.put("maxY", maxY);
        metadata.put("discoverable", discoverable);

        // The parent id may be null here, and the fifth argument is always an empty list.
        return new Region(id, name, polygons, parentId, Collections.emptyList(), metadata);
    }
}
