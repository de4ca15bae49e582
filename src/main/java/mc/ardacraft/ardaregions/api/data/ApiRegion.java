package mc.ardacraft.ardaregions.api.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable region data representation.
 * 
 * <p>Represents a named geographic area with polygon boundaries,
 * hierarchy information (parent/children), and optional metadata.</p>
 * 
 * <h3>Example Usage:</h3>
 * <pre>{@code
 * // Create region with polygon boundaries
 * ApiPolygon polygon = new ApiPolygon(vertices, 0, 256, "ardaregions:arda");
 * ApiRegion region = new ApiRegion(
 *     "gondor_minas_tirith",
 *     "Minas Tirith",
 *     List.of(polygon),
 *     "gondor",  // Parent region ID
 *     List.of(), // No child regions
 *     Map.of("description", "The capital city of Gondor")
 * );
 * 
 * // Query region data
 * String name = region.getName();
 * int polygonCount = region.getPolygons().size();
 * Object desc = region.getMetadata("description");
 * }</pre>
 */
public final class ApiRegion {
    
    private final String id;
    private final String name;
    private final List<ApiPolygon> polygons;
    private final String parentId;
    private final List<String> childrenIds;
    private final Map<String, Object> metadata;
    
    /**
     * Creates a new region.
     * 
     * <p>Performs validation:</p>
     * <ul>
     *   <li>ID and name are not null or empty</li>
     *   <li>Collections are defensively copied</li>
     *   <li>Parent ID can be null (top-level region)</li>
     * </ul>
     * 
     * @param id Unique identifier for this region
     * @param name Human-readable name
     * @param polygons List of polygon boundaries (can be empty)
     * @param parentId Parent region ID (null if top-level)
     * @param childrenIds List of child region IDs (can be empty)
     * @param metadata Optional metadata (can be empty or null)
     * @throws IllegalArgumentException if validation fails
     */
    public ApiRegion(String id, String name, List<ApiPolygon> polygons,
                     String parentId, List<String> childrenIds,
                     Map<String, Object> metadata) {
        // Only id and name are checked; the polygons, childrenIds and metadata may each be null
        // and are replaced with empty collections.
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Region ID cannot be null or empty");
        }
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Region name cannot be null or empty");
        }
        
        this.id = id;
        this.name = name;
        // A null polygons list becomes an empty list, so getPolygons never returns null and
        // callers can iterate without checking.
        this.polygons = polygons != null 
            ? Collections.unmodifiableList(new ArrayList<>(polygons))
            : Collections.emptyList();
        // parentId is stored without any check; null marks a top-level region, and an empty string
        // is kept as it is.
        this.parentId = parentId;
        // The child ID list is copied like the polygons, so the region keeps the IDs it was built
        // with and nothing changes them afterwards.
        this.childrenIds = childrenIds != null
            ? Collections.unmodifiableList(new ArrayList<>(childrenIds))
            : Collections.emptyList();
        // The metadata is copied into a HashMap and then wrapped, so later changes to the caller's
        // map do not show here; the values themselves are shared, not copied.
        this.metadata = metadata != null
            ? Collections.unmodifiableMap(new HashMap<>(metadata))
            : Collections.emptyMap();
    }
    
    /**
     * Gets the region identifier.
     * @return Unique region ID
     */
    public String getId() {
        return id;
    }
    
    /**
     * Gets the region name.
     * @return Human-readable name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Gets the list of polygon boundaries.
     * <p>Multiple polygons allowed for disconnected areas.</p>
     * @return Immutable list of polygons (can be empty)
     */
    public List<ApiPolygon> getPolygons() {
        return polygons;
    }
    
    /**
     * Gets the parent region ID.
     * @return Parent region ID, or null if this is a top-level region
     */
    public String getParentId() {
        return parentId;
    }
    
    /**
     * Gets the list of child region IDs.
     * @return Immutable list of child IDs (can be empty)
     */
    public List<String> getChildrenIds() {
        return childrenIds;
    }
    
    /**
     * Gets the metadata map.
     * <p>Common key: "description".</p>
     * @return Immutable metadata map (can be empty)
     */
    public Map<String, Object> getMetadata() {
        return metadata;
    }
    
    /**
     * Gets a specific metadata value.
     * @param key Metadata key
     * @return Metadata value, or null if not present
     */
    public Object getMetadata(String key) {
        // Never throws for a missing key, because metadata is never null; an absent key gives
        // null.
        return metadata.get(key);
    }
    
    /**
     * Gets the region description from metadata.
     * <p>Convenience method for common "description" key.</p>
     * @return Description string, or empty string if not present
     */
    public String getDescription() {
        Object desc = metadata.get("description");
        // Any value type is accepted and turned into text with toString; a missing description
        // becomes "" rather than null.
        return desc != null ? desc.toString() : "";
    }
    
    @Override
    public String toString() {
        return String.format("ApiRegion(id=%s, name=%s, polygons=%d, parent=%s, children=%d)",
            id, name, polygons.size(), parentId, childrenIds.size());
    }
}
