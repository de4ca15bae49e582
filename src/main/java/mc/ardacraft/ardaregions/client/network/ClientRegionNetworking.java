package mc.ardacraft.ardaregions.client.network;

import io.netty.buffer.Unpooled;

import java.util.List;

import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.network.CreateRegionPayload;
import mc.ardacraft.ardaregions.network.DeleteRegionPayload;
import mc.ardacraft.ardaregions.network.RegionDatabaseNamePayload;
import mc.ardacraft.ardaregions.network.RegionPackets;
import mc.ardacraft.ardaregions.network.UpdateEditorViewContextPayload;
import mc.ardacraft.ardaregions.network.UpdateRegionPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;

/**
 * Client-side networking utilities for region management
 */
public class ClientRegionNetworking {
    
    /**
     * Send a request to create a new region database.
     * 
     * @param databaseBaseName Database file base name
     */
    public static void sendCreateRegionDatabase(String databaseBaseName) {
        if (!ClientPlayNetworking.canSend(RegionPackets.CREATE_REGION_DATABASE)) {
            return;
        }
        // A null name is sent as an empty string.
        RegionDatabaseNamePayload payload = new RegionDatabaseNamePayload(databaseBaseName != null ? databaseBaseName : "");
        class_2540 buf = new class_2540(Unpooled.buffer());
        payload.write(buf);
        ClientPlayNetworking.send(RegionPackets.CREATE_REGION_DATABASE, buf);
    }

    /**
     * Send a request to delete a region database.
     * 
     * @param databaseBaseName Database base name to delete
     */
    public static void sendDeleteRegionDatabase(String databaseBaseName) {
        if (!ClientPlayNetworking.canSend(RegionPackets.DELETE_REGION_DATABASE)) {
            return;
        }
        // A null name is sent as an empty string, the same as for create.
        RegionDatabaseNamePayload payload = new RegionDatabaseNamePayload(databaseBaseName != null ? databaseBaseName : "");
        class_2540 buf = new class_2540(Unpooled.buffer());
        payload.write(buf);
        ClientPlayNetworking.send(RegionPackets.DELETE_REGION_DATABASE, buf);
    }

    /**
     * Send a request to create a new region.
     * 
     * @param id Unique region identifier
     * @param name Display name of the region
     * @param parentId Key for a parent region (can be null)
     * @param description Description text
     * @param polygons List of polygons defining the region
     * @param minY Minimum Y coordinate
     * @param maxY Maximum Y coordinate
     * @param discoverable Whether the region is discoverable
     */
    public static void sendCreateRegion(String id, String name, String parentId, 
                                        String description, List<Polygon> polygons,
                                        int minY, int maxY, boolean discoverable) {
        // An empty parent id is sent as null, meaning "no parent". A null description becomes an
        // empty string.
        CreateRegionPayload payload = new CreateRegionPayload(
            id, name, parentId != null && !parentId.isEmpty() ? parentId : null,
            description != null ? description : "", polygons, minY, maxY, discoverable
        );
        
        class_2540 buf = new class_2540(Unpooled.buffer());
        CreateRegionPayload.write(buf, payload);
        ClientPlayNetworking.send(RegionPackets.CREATE_REGION, buf);
    }
    
    /**
     * Send a request to update an existing region.
     * 
     * @param id Unique region identifier (must match existing region)
     * @param name Display name of the region
     * @param parentId Key for a parent region (can be null)
     * @param description Description text
     * @param polygons List of polygons defining the region
     * @param discoverable Whether the region is discoverable (may be null)
     * @param minY Minimum Y coordinate
     * @param maxY Maximum Y coordinate
     */
    public static void sendUpdateRegion(String id, String name, String parentId,
                                        String description, List<Polygon> polygons,
                                        Boolean discoverable, int minY, int maxY) {
        // discoverable may be null and is passed through unchanged. Parent and description are
        // normalized as in sendCreateRegion.
        UpdateRegionPayload payload = new UpdateRegionPayload(
            id, name, parentId != null && !parentId.isEmpty() ? parentId : null,
            description != null ? description : "", polygons, discoverable, minY, maxY
        );
        
        class_2540 buf = new class_2540(Unpooled.buffer());
        UpdateRegionPayload.write(buf, payload);
        ClientPlayNetworking.send(RegionPackets.UPDATE_REGION, buf);
    }
    
    /**
     * Send a request to delete a region.
     * 
     * @param id Unique region identifier to delete
     */
    public static void sendDeleteRegion(String id) {
        DeleteRegionPayload payload = new DeleteRegionPayload(id);
        
        class_2540 buf = new class_2540(Unpooled.buffer());
        DeleteRegionPayload.write(buf, payload);
        ClientPlayNetworking.send(RegionPackets.DELETE_REGION, buf);
    }
    
    /**
     * Create a polygon from a list of points with a single Y range for all vertices.
     * 
     * @param points List of 2D points
     * @param minY Minimum Y coordinate for all vertices
     * @param maxY Maximum Y coordinate for all vertices
     * @param world World of the polygon
     * @return The created polygon
     */
    public static Polygon createPolygonFromPoints(List<Point2D> points, int minY, int maxY, String world) {
        // Every vertex shares the same minY..maxY range and world.
        return new Polygon(points, minY, maxY, world);
    }
    
    /**
     * Request editor view switcher options from the server.
     */
    public static void requestEditorViewOptions() {
        ClientNetworkHandler.requestEditorViewOptions();
    }

    /**
     * Send the admin editor-context override; null values are sent as empty strings.
     *
     * @param viewDatabaseKey server database base name, or empty
     * @param viewWorld world id string, or empty
     */
    public static void sendUpdateEditorViewContext(String viewDatabaseKey, String viewWorld) {
        if (!ClientPlayNetworking.canSend(RegionPackets.UPDATE_EDITOR_VIEW_CONTEXT)) {
            return;
        }
        // Both null values become empty strings. Empty means no override for that field.
        UpdateEditorViewContextPayload payload = new UpdateEditorViewContextPayload(
                viewDatabaseKey != null ? viewDatabaseKey : "",
                viewWorld != null ? viewWorld : "");
        class_2540 buf = new class_2540(Unpooled.buffer());
        UpdateEditorViewContextPayload.write(buf, payload);
        ClientPlayNetworking.send(RegionPackets.UPDATE_EDITOR_VIEW_CONTEXT, buf);
    }
}
