/*
 * Stores regions in three SQL tables and rebuilds them on load: regions holds one row per region
 * with its metadata as JSON text, polygons holds one JSON row per polygon with its position in the
 * region's list, and region_children holds parent-to-child id pairs. Loading reads the three
 * tables in turn, over either the main or the discovery connection, and joins them in memory by
 * region id. Saving replaces the whole content with referential checks switched off, inserting
 * parents before children, then commits or rolls back and always switches the checks back on. The
 * connection, commit and rollback all come from the shared DatabaseManager instance.
 */
package mc.ardacraft.ardaregions.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class DatabaseRegionDataSource implements IRegionDataSource {
    
    /**
     * Built without pretty printing, so the metadata and polygon JSON written to the columns is
     * compact.
     */
    private final Gson gson;
    
    public DatabaseRegionDataSource() {
        this.gson = new GsonBuilder().create();
    }
    
    /**
     * Looked up on each use, not in the constructor, so this object can be built before
     * DatabaseManager has an instance and follows the instance of a later server start.
     */
    private DatabaseManager getDbManager() {
        return DatabaseManager.getInstance();
    }
    
    @Override
    public Map<String, Region> loadRegions() {
        Map<String, Region> regions = new HashMap<>();
        
        // The map is only replaced once loadRegionsFromConnection returns, so any failure returns
        // an empty map rather than part of the regions; an SQLException also triggers a rollback,
        // other exceptions are only logged.
        try {
            Connection conn = getDbManager().getConnection();
            regions = loadRegionsFromConnection(conn);
            getDbManager().commit();
        } catch (SQLException e) {
            System.err.println("[ArdaRegions] Failed to load regions from database: " + e.getMessage());
            getDbManager().rollback();
        } catch (Exception e) {
            System.err.println("[ArdaRegions] Failed to load regions from database: " + e.getMessage());
        }
        
        return regions;
    }
    
    /**
     * Load regions from the discovery database.
     */
    public Map<String, Region> loadRegionsFromDiscoveryDatabase() {
        Map<String, Region> regions = new HashMap<>();
        
        // Same steps and failure handling as loadRegions, but the rows are read through the
        // discovery connection.
        try {
            Connection conn = getDbManager().getDiscoveryConnection();
            regions = loadRegionsFromConnection(conn);
            getDbManager().commit();
        } catch (SQLException e) {
            System.err.println("[ArdaRegions] Failed to load regions from discovery database: " + e.getMessage());
            getDbManager().rollback();
        } catch (Exception e) {
            System.err.println("[ArdaRegions] Failed to load regions from discovery database: " + e.getMessage());
        }
        
        return regions;
    }
    
    /**
     * The three queries run in a fixed order: regions first, so the later queries can find their
     * region by id; then polygons, appended to that region's list; then child pairs. A polygon row
     * whose region_id has no region row is dropped, and child pairs whose parent_id is not a
     * loaded region are collected but never attached.
     */
    private Map<String, Region> loadRegionsFromConnection(Connection conn) throws SQLException {
        Map<String, Region> regions = new HashMap<>();
        
        Map<String, RegionData> regionDataMap = new HashMap<>();
        try (PreparedStatement stmt = conn.prepareStatement(
                "SELECT id, name, parent_id, metadata FROM regions");
             ResultSet rs = stmt.executeQuery()) {
            
            while (rs.next()) {
                String id = rs.getString("id");
                String name = rs.getString("name");
                String parentId = rs.getString("parent_id");
                String metadataJson = rs.getString("metadata");
                
                // Parse metadata JSON
                Map<String, Object> metadata = new HashMap<>();
                // A NULL or empty column, or text that does not parse as a JSON object, leaves the
                // region with empty metadata; the region itself is still loaded.
                if (metadataJson != null && !metadataJson.isEmpty()) {
                    try {
                        JsonObject metadataObj = JsonParser.parseString(metadataJson).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> entry : metadataObj.entrySet()) {
                            metadata.put(entry.getKey(), parseJsonValue(entry.getValue()));
                        }
                    } catch (Exception e) {
                        // Invalid JSON, skip metadata
                    }
                }
                
                // The polygon list starts empty and is filled by the next query.
                regionDataMap.put(id, new RegionData(id, name, parentId, metadata, new ArrayList<>()));
            }
        }
        
        // Load polygons for each region
        try (PreparedStatement stmt = conn.prepareStatement(
                "SELECT region_id, polygon_data, polygon_order FROM polygons " +
                "ORDER BY region_id, polygon_order");
             ResultSet rs = stmt.executeQuery()) {
            
            // ORDER BY polygon_order restores the list order that saveRegions wrote as 0, 1, 2 and
            // so on per region. A polygon whose JSON fails to parse or lacks a key is skipped, and
            // the region keeps its other polygons.
            while (rs.next()) {
                String regionId = rs.getString("region_id");
                String polygonDataJson = rs.getString("polygon_data");
                
                RegionData regionData = regionDataMap.get(regionId);
                if (regionData != null) {
                    try {
                        Polygon polygon = parsePolygonFromJson(polygonDataJson);
                        regionData.polygons.add(polygon);
                    } catch (Exception e) {
                        // Invalid polygon data, skip
                    }
                }
            }
        }
        
        // Load children mappings
        Map<String, List<String>> childrenMap = new HashMap<>();
        try (PreparedStatement stmt = conn.prepareStatement(
                "SELECT parent_id, child_id FROM region_children");
             ResultSet rs = stmt.executeQuery()) {
            
            while (rs.next()) {
                String parentId = rs.getString("parent_id");
                String childId = rs.getString("child_id");
                // A parent id seen in several rows collects all its child ids in row order.
                childrenMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(childId);
            }
        }
        
        // Build Region objects
        for (RegionData data : regionDataMap.values()) {
            // A region with no region_children rows gets an empty list. Children come only from
            // this table, not from other regions' parent_id, so the two can disagree if the stored
            // rows do.
            List<String> childrenIds = childrenMap.getOrDefault(data.id, new ArrayList<>());
            Region region = new Region(
                data.id,
                data.name,
                data.polygons,
                data.parentId,
                childrenIds,
                data.metadata
            );
            regions.put(data.id, region);
        }
        
        return regions;
    }
    
    /**
     * Order regions so every non-root row is inserted after its parent row.
     * If the parent graph has cycles or points outside the save set, remaining ids are appended sorted by id.
     */
    private static List<Region> regionsInParentBeforeChildOrder(Map<String, Region> regions) {
        if (regions.isEmpty()) {
            return List.of();
        }
        // Kahn-style topological sort; in-degree counts a parent only if that parent is itself in
        // the map, so a region whose parent id is null or not a key counts as a root.
        Map<String, Integer> inDegree = new HashMap<>();
        Map<String, List<String>> childIdsByParent = new HashMap<>();
        for (String id : regions.keySet()) {
            inDegree.put(id, 0);
            childIdsByParent.put(id, new ArrayList<>());
        }
        for (Region r : regions.values()) {
            String p = r.getParentId();
            if (p != null && regions.containsKey(p)) {
                inDegree.put(r.getId(), inDegree.get(r.getId()) + 1);
                childIdsByParent.get(p).add(r.getId());
            }
        }
        // Example: A with no parent, B with parent A and C with parent B give in-degrees 0, 1, 1;
        // A is queued, taking A drops B to 0, taking B drops C to 0, so the order is A, B, C.
        // Roots start in HashMap iteration order, so roots are not sorted among themselves.
        ArrayDeque<String> queue = new ArrayDeque<>();
        for (Map.Entry<String, Integer> e : inDegree.entrySet()) {
            if (e.getValue() == 0) {
                queue.add(e.getKey());
            }
        }
        List<Region> ordered = new ArrayList<>(regions.size());
        while (!queue.isEmpty()) {
            String id = queue.removeFirst();
            ordered.add(regions.get(id));
            for (String childId : childIdsByParent.get(id)) {
                int d = inDegree.get(childId) - 1;
                inDegree.put(childId, d);
                if (d == 0) {
                    queue.add(childId);
                }
            }
        }
        // Only regions in a parent cycle, or below one, are left over: X with parent Y and Y with
        // parent X both stay at in-degree 1, neither is ever queued, and both are appended as X,
        // Y.
        if (ordered.size() < regions.size()) {
            Set<String> placed = new HashSet<>();
            for (Region r : ordered) {
                placed.add(r.getId());
            }
            List<String> rest = new ArrayList<>();
            for (String id : regions.keySet()) {
                if (!placed.contains(id)) {
                    rest.add(id);
                }
            }
            Collections.sort(rest);
            for (String id : rest) {
                ordered.add(regions.get(id));
            }
            System.err.println(
                    "[ArdaRegions] Region INSERT order: cycle or parent id outside this save set; appended "
                            + rest.size()
                            + " id(s) last (FK may still fail).");
        }
        return ordered;
    }
    
    @Override
    public Optional<String> saveRegions(Map<String, Region> regions) {
        try {
            Connection conn = getDbManager().getConnection();
            try (Statement stmt = conn.createStatement()) {
                // Referential checks are off for the whole replace, so the deletes and inserts can
                // run in any table order. The finally below sets them back to TRUE.
                stmt.execute("SET REFERENTIAL_INTEGRITY FALSE");
                // Child tables are emptied before regions, and everything is reinserted rather
                // than updated, so a region missing from the map disappears from all three tables.
                stmt.execute("DELETE FROM region_children");
                stmt.execute("DELETE FROM polygons");
                stmt.execute("DELETE FROM regions");
            }
            
            // Parents go in before children so each parent_id names a row already inserted.
            List<Region> insertOrder = regionsInParentBeforeChildOrder(regions);
            try (PreparedStatement regionStmt = conn.prepareStatement(
                    "INSERT INTO regions (id, name, parent_id, metadata) VALUES (?, ?, ?, ?)")) {
                for (Region region : insertOrder) {
                    regionStmt.setString(1, region.getId());
                    regionStmt.setString(2, region.getName());
                    regionStmt.setString(3, region.getParentId());
                    
                    // Empty metadata is stored as SQL NULL, which loadRegionsFromConnection reads
                    // back as an empty map.
                    String metadataJson = null;
                    if (!region.getMetadata().isEmpty()) {
                        JsonObject metadataObj = new JsonObject();
                        for (Map.Entry<String, Object> entry : region.getMetadata().entrySet()) {
                            metadataObj.add(entry.getKey(), serializeValue(entry.getValue()));
                        }
                        metadataJson = gson.toJson(metadataObj);
                    }
                    regionStmt.setString(4, metadataJson);
                    
                    regionStmt.executeUpdate();
                }
            }
            
            try (PreparedStatement polygonStmt = conn.prepareStatement(
                    "INSERT INTO polygons (region_id, polygon_data, polygon_order) VALUES (?, ?, ?)")) {
                for (Region region : insertOrder) {
                    // The index restarts at 0 for each region and is what the load query sorts by
                    // to rebuild polygon order.
                    int order = 0;
                    for (Polygon polygon : region.getPolygons()) {
                        String polygonJson = serializePolygonToJson(polygon);
                        polygonStmt.setString(1, region.getId());
                        polygonStmt.setString(2, polygonJson);
                        polygonStmt.setInt(3, order++);
                        polygonStmt.executeUpdate();
                    }
                }
            }
            
            try (PreparedStatement childStmt = conn.prepareStatement(
                    "INSERT INTO region_children (parent_id, child_id) VALUES (?, ?)")) {
                // Child pairs come from each region's own children list, and those ids need not be
                // keys of the map.
                for (Region region : insertOrder) {
                    for (String childId : region.getChildrenIds()) {
                        childStmt.setString(1, region.getId());
                        childStmt.setString(2, childId);
                        childStmt.executeUpdate();
                    }
                }
            }
            
            // Deletes and inserts are committed together here; an SQLException at any step goes to
            // the rollback below instead. Exceptions other than SQLException are not caught and
            // leave this method after the finally block.
            getDbManager().commit();
            return Optional.empty();
        } catch (SQLException e) {
            System.err.println("[ArdaRegions] Failed to save regions to database: " + e.getMessage());
            getDbManager().rollback();
            // A null exception message is replaced by the class name so the returned Optional
            // always holds text.
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            return Optional.of(msg);
        } finally {
            // H2 applies the setting to the whole database, so it is restored after a commit and
            // after a rollback alike.
            try (Statement stmt = getDbManager().getConnection().createStatement()) {
                stmt.execute("SET REFERENTIAL_INTEGRITY TRUE");
            } catch (SQLException e) {
                System.err.println("[ArdaRegions] Failed to re-enable referential integrity: " + e.getMessage());
            }
        }
    }
    
    @Override
    public String getSourceName() {
        return "H2 Database";
    }
    
    /**
     * Reads the layout written by serializePolygonToJson; a missing vertices, x, z, minY, maxY or
     * world key makes the call throw, which the caller turns into a skipped polygon.
     */
    private Polygon parsePolygonFromJson(String json) {
        JsonObject polygonObj = JsonParser.parseString(json).getAsJsonObject();
        JsonArray verticesArray = polygonObj.getAsJsonArray("vertices");
        List<Point2D> vertices = new ArrayList<>();
        
        for (JsonElement vertexElement : verticesArray) {
            JsonObject vertexObj = vertexElement.getAsJsonObject();
            double x = vertexObj.get("x").getAsDouble();
            double z = vertexObj.get("z").getAsDouble();
            vertices.add(new Point2D(x, z));
        }
        
        int minY = polygonObj.get("minY").getAsInt();
        int maxY = polygonObj.get("maxY").getAsInt();
        String world = polygonObj.get("world").getAsString();
        
        return new Polygon(vertices, minY, maxY, world);
    }
    
    /**
     * Writes vertices as objects with x and z, plus minY, maxY and world, the keys
     * parsePolygonFromJson expects.
     */
    private String serializePolygonToJson(Polygon polygon) {
        JsonObject polygonObj = new JsonObject();
        JsonArray verticesArray = new JsonArray();
        
        for (Point2D vertex : polygon.getVertices()) {
            JsonObject vertexObj = new JsonObject();
            vertexObj.addProperty("x", vertex.x);
            vertexObj.addProperty("z", vertex.z);
            verticesArray.add(vertexObj);
        }
        
        polygonObj.add("vertices", verticesArray);
        polygonObj.addProperty("minY", polygon.getMinY());
        polygonObj.addProperty("maxY", polygon.getMaxY());
        polygonObj.addProperty("world", polygon.getWorld());
        
        return gson.toJson(polygonObj);
    }
    
    /**
     * Turns one metadata JSON value into a Java value: booleans stay Boolean, numbers are first
     * read as double, other primitives become String, JSON null becomes null, and arrays or
     * objects are kept as their JSON text.
     */
    private Object parseJsonValue(JsonElement element) {
        if (element.isJsonPrimitive()) {
            JsonElement primitive = element;
            if (primitive.getAsJsonPrimitive().isBoolean()) {
                return primitive.getAsBoolean();
            } else if (primitive.getAsJsonPrimitive().isNumber()) {
                // Check if it's an integer or double
                double num = primitive.getAsDouble();
                // Whole-valued numbers come back as Integer, so 3.0 becomes 3. Values beyond int
                // range come back as Long, such as a millisecond timestamp.
                if (num == Math.floor(num)) {
                    return num == (int) num ? (Object) (int) num : (Object) primitive.getAsLong();
                }
                // Example: 2.5 fails the whole-value test and is returned as Double.
                return num;
            } else {
                return primitive.getAsString();
            }
        } else if (element.isJsonNull()) {
            return null;
        }
        // For arrays and objects, store as JSON string
        return element.toString();
    }
    
    /**
     * Reverse of parseJsonValue for saving: anything other than Boolean or Number is written as
     * its toString text, so an array kept as text by parseJsonValue is saved back as a JSON
     * string, not an array.
     */
    private JsonElement serializeValue(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else {
            return new JsonPrimitive(value.toString());
        }
    }
    
    /**
     * Holds one region row between the first query and the building of Region objects; the fields
     * are final, but the polygons list grows after construction.
     */
    private static class RegionData {
        final String id;
        final String name;
        final String parentId;
        final Map<String, Object> metadata;
        final List<Polygon> polygons;
        
        RegionData(String id, String name, String parentId, 
                   Map<String, Object> metadata, List<Polygon> polygons) {
            this.id = id;
            this.name = name;
            this.parentId = parentId;
            this.metadata = metadata;
            this.polygons = polygons;
        }
    }
}
