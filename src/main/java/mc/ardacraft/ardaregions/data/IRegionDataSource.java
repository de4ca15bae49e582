package mc.ardacraft.ardaregions.data;

import java.util.Map;
import java.util.Optional;

/**
 * Interface for loading and saving region data from different sources (JSON file, database, etc.).
 */
public interface IRegionDataSource {
    
    /**
     * Load all regions from the data source.
     * @return Map of region ID to Region object, or empty map if no regions exist
     */
    Map<String, Region> loadRegions();
    
    /**
     * Save all regions to the data source.
     * @param regions Map of region ID to Region object to save
     * @return {@link Optional#empty()} on success, or a human-readable error message on failure
     */
    Optional<String> saveRegions(Map<String, Region> regions);
    
    /**
     * Get the name/type of this data source.
     * @return Human-readable name of the data source
     */
    String getSourceName();
}
