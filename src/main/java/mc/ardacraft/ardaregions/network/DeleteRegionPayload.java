package mc.ardacraft.ardaregions.network;

import net.minecraft.class_2540;

/**
 * Client-to-server payload for deleting regions.
 * Contains the region ID to delete.
 */
public record DeleteRegionPayload(String id) {
    /**
     * Only the id is written, and read must consume exactly this one string.
     */
    public static void write(class_2540 buf, DeleteRegionPayload payload) {
        buf.method_10814(payload.id);
    }
    
    public static DeleteRegionPayload read(class_2540 buf) {
        String id = buf.method_19772();
        return new DeleteRegionPayload(id);
    }
}
