package mc.ardacraft.ardaregions.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a region with polygon boundaries and metadata.
 * Regions can contain multiple polygons (for discontinuous territories)
 * and support hierarchical parent/child relationships.
 */
public class Region {
    private final String id;                        // Unique identifier
    private final String name;                      // Display name
    private final List<Polygon> polygons;           // Can be discontinuous
    private final String parentId;                  // null if top-level
    private final List<String> childrenIds;         // Child region IDs
    private final Map<String, Object> metadata;     // Flexible metadata

    /**
     * Creates a new region.
     * 
     * @param id Unique identifier for this region
     * @param name Display name
     * @param polygons List of polygons defining the region boundaries
     * @param parentId Parent region ID, or null if this is a top-level region
     * @param childrenIds List of child region IDs
     * @param metadata Flexible metadata storage (description, etc.)
     * @throws IllegalArgumentException if required fields are null/empty
     */
    public Region(String id, String name, List<Polygon> polygons, String parentId,
                  List<String> childrenIds, Map<String, Object> metadata) {
        // Only id and name are required; polygons, children and metadata may be null and become
        // empty.
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Region ID cannot be null or empty");
        }
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Region name cannot be null or empty");
        }
        
        this.id = id;
        this.name = name;
        
        // Defensive copies to make immutable
        this.polygons = polygons != null ? 
            Collections.unmodifiableList(new ArrayList<>(polygons)) : Collections.emptyList();
        // Not checked against childrenIds; the two links are kept separately and may disagree.
        this.parentId = parentId;
        this.childrenIds = childrenIds != null ? 
            Collections.unmodifiableList(new ArrayList<>(childrenIds)) : Collections.emptyList();
        // The map is copied but its values are not, so mutable values stay shared with the caller.
        this.metadata = metadata != null ? 
            Collections.unmodifiableMap(new HashMap<>(metadata)) : Collections.emptyMap();
    }

    /**
     * Gets the unique identifier for this region.
     * 
     * @return The region ID
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the display name for this region.
     * 
     * @return The region name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the list of polygons defining this region's boundaries.
     * A region can have multiple polygons to represent discontinuous territories.
     * 
     * @return An immutable list of polygons
     */
    public List<Polygon> getPolygons() {
        return polygons;
    }

    /**
     * Gets the parent region ID.
     * 
     * @return The parent region ID, or null if this is a top-level region
     */
    public String getParentId() {
        return parentId;
    }

    /**
     * Gets the list of child region IDs.
     * 
     * @return An immutable list of child region IDs
     */
    public List<String> getChildrenIds() {
        return childrenIds;
    }

    /**
     * Gets the metadata map for this region.
     * 
     * @return An immutable map of metadata
     */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /**
     * Gets a specific metadata value by key.
     * 
     * @param key The metadata key
     * @return The metadata value, or null if not found
     */
    public Object getMetadata(String key) {
        // Returns null both for a missing key and for a key stored with a null value.
        return metadata.get(key);
    }

    /**
     * Gets the description from metadata.
     * Convenience method for the "description" metadata field.
     * 
     * @return The description string, or empty string if not present
     */
    public String getDescription() {
        Object desc = metadata.get("description");
        // Any non-null value is turned into text via toString, so non-string metadata still yields
        // a description.
        return desc != null ? desc.toString() : "";
    }

    @Override
    public String toString() {
        return String.format("Region(id=%s, name=%s, polygons=%d, parent=%s, children=%d)",
            id, name, polygons.size(), parentId, childrenIds.size());
    }
}
