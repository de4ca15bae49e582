/*
 * Carries the editable fields of one region — id, name, optional parent, description, polygons,
 * optional discoverable flag and a Y range — through a buffer in that fixed order. The optional
 * parent and discoverable use a presence flag so that null survives the round trip, while a null
 * description becomes an empty string. Polygons use the same vertex, Y range and world layout as
 * the region records of RegionDataSyncPayload, kept in a private copy here.
 */
package mc.ardacraft.ardaregions.network;

import java.util.ArrayList;
import java.util.List;

import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;

import net.minecraft.class_2540;

/**
 * Payload for updating an existing region
 */
public record UpdateRegionPayload(String id, String name, String parentId, String description, List<Polygon> polygons, Boolean discoverable, int minY, int maxY) {
    public static void write(class_2540 buf, UpdateRegionPayload payload) {
        buf.method_10814(payload.id);
        buf.method_10814(payload.name);
        // The parent is flag-prefixed so that read can return null when there is no parent.
        buf.writeBoolean(payload.parentId != null);
        if (payload.parentId != null) {
            buf.method_10814(payload.parentId);
        }
        buf.method_10814(payload.description != null ? payload.description : "");

        buf.writeInt(payload.polygons.size());
        for (Polygon polygon : payload.polygons) {
            writePolygon(buf, polygon);
        }

        // Three states on the wire: absent (a false flag), or a true flag followed by the value;
        // read restores absent as null.
        buf.writeBoolean(payload.discoverable != null);
        if (payload.discoverable != null) {
            buf.writeBoolean(payload.discoverable);
        }

        // The payload's own Y range follows the polygons and is separate from each polygon's minY
        // and maxY.
        buf.writeInt(payload.minY);
        buf.writeInt(payload.maxY);
    }

    public static UpdateRegionPayload read(class_2540 buf) {
        String id = buf.method_19772();
        String name = buf.method_19772();
        String parentId = null;
        if (buf.readBoolean()) {
            parentId = buf.method_19772();
        }
        String description = buf.method_19772();

        int polygonCount = buf.readInt();
        List<Polygon> polygons = new ArrayList<>();
        for (int i = 0; i < polygonCount; i++) {
            polygons.add(readPolygon(buf));
        }

        Boolean discoverable = null;
        if (buf.readBoolean()) {
            discoverable = buf.readBoolean();
        }

        int minY = buf.readInt();
        int maxY = buf.readInt();

        return new UpdateRegionPayload(id, name, parentId, description, polygons, discoverable, minY, maxY);
    }

    /**
     * Must stay byte-for-byte equal to readPolygon: vertex count, 16 bytes per vertex, minY, maxY,
     * then world.
     */
    private static void writePolygon(class_2540 buf, Polygon polygon) {
        buf.writeInt(polygon.getVertices().size());
        for (Point2D vertex : polygon.getVertices()) {
            buf.writeDouble(vertex.x);
            buf.writeDouble(vertex.z);
        }
        buf.writeInt(polygon.getMinY());
        buf.writeInt(polygon.getMaxY());
        buf.method_10814(polygon.getWorld());
    }

    private static Polygon readPolygon(class_2540 buf) {
        int vertexCount = buf.readInt();
        List<Point2D> vertices = new ArrayList<>();
        for (int i = 0; i < vertexCount; i++) {
            double x = buf.readDouble();
            double z = buf.readDouble();
            vertices.add(new Point2D(x, z));
        }
        int minY = buf.readInt();
        int maxY = buf.readInt();
        String world = buf.method_19772();
        return new Polygon(vertices, minY, maxY, world);
    }
}
