/*
 * Keeps all regions in one UTF-8 JSON file whose root object has a "regions" object mapping each
 * id to its name, polygons, parent, children and metadata. Loading is lenient: a missing file, a
 * root that is not an object, or an absent or non-object "regions" entry each give an empty map,
 * and a region that fails to parse is logged and left out while the rest load. Saving builds the
 * whole tree in memory and overwrites the file in one write. Metadata values go through the same
 * Boolean, Integer, Long, Double and String conversion as the database source.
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
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * JSON file-based implementation of IRegionDataSource.
 * Stores region data in a JSON file with pretty-printing.
 */
public class JsonRegionDataSource implements IRegionDataSource {
    
    /**
     * The same file is read by loadRegions and overwritten by saveRegions.
     */
    private final File dataFile;
    private final Gson gson;
    
    public JsonRegionDataSource(File dataFile) {
        this.dataFile = dataFile;
        this.gson = new GsonBuilder()
            .setPrettyPrinting()
            .create();
    }
    
    @Override
    public Map<String, Region> loadRegions() {
        Map<String, Region> regions = new HashMap<>();
        
        // A missing file is not an error, so the first start simply has no regions.
        if (!dataFile.exists()) {
            return regions;
        }
        
        try (InputStreamReader reader = new InputStreamReader(
                new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            
            // Null, JSON null and non-object results all end in the empty map below instead of an
            // exception.
            JsonElement parsed = JsonParser.parseReader(reader);
            // Root must be a JSON object.
            if (parsed == null || parsed.isJsonNull() || !parsed.isJsonObject()) {
                return regions;
            }

            JsonObject root = parsed.getAsJsonObject();

            if (!root.has("regions")) {
                return regions;
            }

            JsonElement regionsElement = root.get("regions");
            if (regionsElement == null || regionsElement.isJsonNull() || !regionsElement.isJsonObject()) {
                return regions;
            }

            JsonObject regionsJson = regionsElement.getAsJsonObject();
            
            // Entries are parsed one at a time, so one bad region does not stop the rest from
            // loading.
            for (Map.Entry<String, JsonElement> entry : regionsJson.entrySet()) {
                String regionId = entry.getKey();
                
                try {
                    // A non-object region entry throws here and is skipped like any other bad entry.
                    JsonObject regionJson = entry.getValue().getAsJsonObject();
                    Region region = parseRegion(regionId, regionJson);
                    regions.put(regionId, region);
                } catch (Exception e) {
                    System.err.println("[ArdaRegions] Failed to parse region '" + regionId + "': " + e.getMessage());
                }
            }
            
        } catch (IOException e) {
            System.err.println("[ArdaRegions] Failed to load regions file: " + e.getMessage());
        } catch (JsonSyntaxException e) {
            System.err.println("[ArdaRegions] Invalid JSON syntax in regions file: " + e.getMessage());
        }
        
        return regions;
    }
    
    @Override
    public Optional<String> saveRegions(Map<String, Region> regions) {
        try {
            // Parent directories are created first so FileOutputStream can open the file on a
            // first save.
            dataFile.getParentFile().mkdirs();

            JsonObject root = new JsonObject();
            JsonObject regionsJson = new JsonObject();

            for (Map.Entry<String, Region> entry : regions.entrySet()) {
                regionsJson.add(entry.getKey(), serializeRegion(entry.getValue()));
            }

            root.add("regions", regionsJson);

            // FileOutputStream truncates the file, so the whole content is rewritten from the map
            // on every save.
            try (OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(dataFile), StandardCharsets.UTF_8)) {
                gson.toJson(root, writer);
            }
            return Optional.empty();
        } catch (IOException e) {
            System.err.println("[ArdaRegions] Failed to save regions: " + e.getMessage());
            // A null exception message is replaced by the class name so the returned Optional
            // always holds text.
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            return Optional.of(msg);
        }
    }
    
    @Override
    public String getSourceName() {
        return "JSON";
    }
    
    /**
     * name, polygons, and each polygon's vertices with x and z, plus minY, maxY and world, are
     * required; a missing one throws and loadRegions skips the whole region. parent, children and
     * metadata are optional, and each is read as absent when it is missing or JSON null.
     */
    private Region parseRegion(String id, JsonObject json) {
        String name = json.get("name").getAsString();
        
        JsonArray polygonsJson = json.getAsJsonArray("polygons");
        List<Polygon> polygons = new ArrayList<>();
        
        for (JsonElement polygonElement : polygonsJson) {
            JsonObject polygonJson = polygonElement.getAsJsonObject();
            
            JsonArray verticesJson = polygonJson.getAsJsonArray("vertices");
            List<Point2D> vertices = new ArrayList<>();
            for (JsonElement vertexElement : verticesJson) {
                JsonObject vertexJson = vertexElement.getAsJsonObject();
                double x = vertexJson.get("x").getAsDouble();
                double z = vertexJson.get("z").getAsDouble();
                vertices.add(new Point2D(x, z));
            }
            
            int minY = polygonJson.get("minY").getAsInt();
            int maxY = polygonJson.get("maxY").getAsInt();
            String world = polygonJson.get("world").getAsString();
            
            polygons.add(new Polygon(vertices, minY, maxY, world));
        }
        
        String parentId = json.has("parent") && !json.get("parent").isJsonNull()
            ? json.get("parent").getAsString()
            : null;
        
        List<String> childrenIds = new ArrayList<>();
        if (json.has("children") && !json.get("children").isJsonNull()) {
            JsonArray childrenJson = json.getAsJsonArray("children");
            for (JsonElement childElement : childrenJson) {
                childrenIds.add(childElement.getAsString());
            }
        }
        
        Map<String, Object> metadata = new HashMap<>();
        if (json.has("metadata") && !json.get("metadata").isJsonNull()) {
            JsonObject metadataJson = json.getAsJsonObject("metadata");
            for (Map.Entry<String, JsonElement> entry : metadataJson.entrySet()) {
                metadata.put(entry.getKey(), parseJsonValue(entry.getValue()));
            }
        }
        
        return new Region(id, name, polygons, parentId, childrenIds, metadata);
    }
    
    /**
     * Mirror of parseRegion: parent, children and metadata are always written, as JSON null or
     * empty containers when there is nothing to store, so each region entry has the same keys.
     */
    private JsonObject serializeRegion(Region region) {
        JsonObject json = new JsonObject();
        
        json.addProperty("name", region.getName());
        
        JsonArray polygonsJson = new JsonArray();
        for (Polygon polygon : region.getPolygons()) {
            JsonObject polygonJson = new JsonObject();
            
            JsonArray verticesJson = new JsonArray();
            for (Point2D vertex : polygon.getVertices()) {
                JsonObject vertexJson = new JsonObject();
                vertexJson.addProperty("x", vertex.x);
                vertexJson.addProperty("z", vertex.z);
                verticesJson.add(vertexJson);
            }
            polygonJson.add("vertices", verticesJson);
            
            polygonJson.addProperty("minY", polygon.getMinY());
            polygonJson.addProperty("maxY", polygon.getMaxY());
            polygonJson.addProperty("world", polygon.getWorld());
            
            polygonsJson.add(polygonJson);
        }
        json.add("polygons", polygonsJson);
        
        if (region.getParentId() != null) {
            json.addProperty("parent", region.getParentId());
        } else {
            // Written as an explicit JSON null, which parseRegion reads back as no parent.
            json.add("parent", JsonNull.INSTANCE);
        }
        
        JsonArray childrenJson = new JsonArray();
        for (String childId : region.getChildrenIds()) {
            childrenJson.add(childId);
        }
        json.add("children", childrenJson);
        
        JsonObject metadataJson = new JsonObject();
        for (Map.Entry<String, Object> entry : region.getMetadata().entrySet()) {
            metadataJson.add(entry.getKey(), serializeValue(entry.getValue()));
        }
        json.add("metadata", metadataJson);
        
        return json;
    }
    
    /**
     * Same mapping as the database source: booleans stay Boolean, other non-number primitives
     * become String, JSON null becomes null, and arrays or objects are kept as their JSON text.
     */
    private Object parseJsonValue(JsonElement element) {
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            } else if (primitive.isNumber()) {
                // Whole-valued numbers become Integer, or Long beyond int range, such as a
                // millisecond timestamp.
                double num = primitive.getAsDouble();
                if (num == Math.floor(num)) {
                    // Example: 3.0 becomes Integer 3, 3000000000 is above the int range and
                    // becomes Long, and 2.5 falls through as Double.
                    return num == (int) num ? (Object) primitive.getAsInt() : (Object) primitive.getAsLong();
                }
                return num;
            } else {
                return primitive.getAsString();
            }
        } else if (element.isJsonNull()) {
            return null;
        }
        return element.toString();
    }
    
    /**
     * Anything other than Boolean or Number is written as its toString text, so an array kept as
     * text by parseJsonValue is saved back as a JSON string, not an array.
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
}
