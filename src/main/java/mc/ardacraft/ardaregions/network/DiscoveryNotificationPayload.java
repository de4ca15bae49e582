package mc.ardacraft.ardaregions.network;

import net.minecraft.class_2540;

/**
 * Server-to-client payload sent when a player discovers a new region.
 * Contains the region ID and timestamp of the discovery.
 */
public record DiscoveryNotificationPayload(
    String regionId,
    long timestamp
) {

    /**
     * Serialize the payload to a packet buffer
     * 
     * @param buf Packet buffer to write to
     * @param payload Payload to serialize
     */
    public static void write(class_2540 buf, DiscoveryNotificationPayload payload) {
        // Region id first, then the timestamp. read takes them in the same order, and the long is
        // passed through unchanged.
        buf.method_10814(payload.regionId);
        buf.writeLong(payload.timestamp);
    }

    /**
     * Deserialize the payload from a packet buffer
     * 
     * @param buf Packet buffer to read from
     * @return Deserialized payload
     */
    public static DiscoveryNotificationPayload read(class_2540 buf) {
        String regionId = buf.method_19772();
        long timestamp = buf.readLong();
        
        return new DiscoveryNotificationPayload(regionId, timestamp);
    }
}
