package mc.ardacraft.ardaregions.network;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_2540;

/**
 * Server-to-client payload for full discovery state sync.
 * Carries all regions the player has discovered.
 */
public record DiscoveryUpdatePayload(
    Set<String> discoveredRegions
) {

    /**
     * Serialize the payload to a packet buffer
     * 
     * @param buf Packet buffer to write to
     * @param payload Payload to serialize
     */
    public static void write(class_2540 buf, DiscoveryUpdatePayload payload) {
        // Set iteration order decides write order. read collects into a HashSet, so the order
        // carries no meaning.
        buf.writeInt(payload.discoveredRegions.size());
        for (String regionId : payload.discoveredRegions) {
            buf.method_10814(regionId);
        }
    }

    /**
     * Deserialize the payload from a packet buffer
     * 
     * @param buf Packet buffer to read from
     * @return Deserialized payload
     */
    public static DiscoveryUpdatePayload read(class_2540 buf) {
        int count = buf.readInt();
        // Duplicate ids in the buffer collapse into one entry.
        Set<String> discoveredRegions = new HashSet<>();
        
        for (int i = 0; i < count; i++) {
            discoveredRegions.add(buf.method_19772());
        }
        
        return new DiscoveryUpdatePayload(discoveredRegions);
    }
}
