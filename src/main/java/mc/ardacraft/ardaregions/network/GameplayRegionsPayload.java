/*
 * Writes a map of regions as a count followed by one entry per id, leaving each entry's encoding
 * to RegionDataSyncPayload, and rebuilds the map on read.
 */
package mc.ardacraft.ardaregions.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mc.ardacraft.ardaregions.data.Region;

import net.minecraft.class_2540;

/**
 * Server → client: regions for the player's gameplay view, keyed by region id (written in sorted id order).
 */
public final class GameplayRegionsPayload {

    private GameplayRegionsPayload() {}

    public static void write(class_2540 buf, Map<String, Region> regions) {
        List<String> keys = new ArrayList<>(regions.keySet());
        // Sorting the ids gives the same bytes for the same map whatever its iteration order; read
        // does not rely on this order because it fills a HashMap.
        Collections.sort(keys);
        buf.writeInt(keys.size());
        for (String id : keys) {
            RegionDataSyncPayload.writeRegionToBuf(buf, id, regions.get(id));
        }
    }

    public static Map<String, Region> read(class_2540 buf) {
        int n = buf.readInt();
        Map<String, Region> out = new HashMap<>();
        for (int i = 0; i < n; i++) {
            Map.Entry<String, Region> e = RegionDataSyncPayload.readRegionEntry(buf);
            // If the same id appears twice in the stream, the later entry replaces the earlier
            // one.
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }
}
