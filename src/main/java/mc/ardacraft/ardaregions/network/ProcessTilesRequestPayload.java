package mc.ardacraft.ardaregions.network;

import net.minecraft.class_2540;

/**
 * Request to process map tiles. Empty payload.
 */
public record ProcessTilesRequestPayload() {

    /**
     * Nothing is written and read consumes nothing; the packet type alone carries the request.
     */
    public static void write(class_2540 buf, ProcessTilesRequestPayload payload) {
        // no body
    }

    public static ProcessTilesRequestPayload read(class_2540 buf) {
        return new ProcessTilesRequestPayload();
    }
}
