/*
 * Reports whether map tiles are ready and how many image layers exist, encoded as two booleans
 * followed by a count.
 */
package mc.ardacraft.ardaregions.network;

import net.minecraft.class_2540;

/**
 * Availability response telling whether tiles or image layers are available for the map.
 */
public record TileAvailabilityPayload(
        boolean tilesReady,
        boolean imageLayersAvailable,
        int imageLayerCount
) {
    /**
     * Either source is enough to open the map; the result is false only when both flags are false.
     */
    public boolean canOpenMap() {
        return tilesReady || imageLayersAvailable;
    }

    public static void write(class_2540 buf, TileAvailabilityPayload payload) {
        buf.writeBoolean(payload.tilesReady());
        buf.writeBoolean(payload.imageLayersAvailable());
        // The count is written with method_10804 and must be read with method_10816, as read does;
        // the two booleans come first on both sides.
        buf.method_10804(payload.imageLayerCount());
    }

    public static TileAvailabilityPayload read(class_2540 buf) {
        boolean tilesReady = buf.readBoolean();
        boolean imageLayersAvailable = buf.readBoolean();
        int imageLayerCount = buf.method_10816();
        return new TileAvailabilityPayload(tilesReady, imageLayersAvailable, imageLayerCount);
    }
}
