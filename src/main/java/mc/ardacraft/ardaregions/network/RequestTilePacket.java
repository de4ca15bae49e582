/*
 * Describes a rectangular tile range at one zoom, a priority flag and the tiles the requester
 * already holds, and moves them through a buffer. write emits the four bounds, the zoom and the
 * priority, then a count and an x, z, zoom triple per held tile; read consumes them in that order.
 */
package mc.ardacraft.ardaregions.network;

import java.util.HashSet;
import java.util.Set;

import mc.ardacraft.ardaregions.util.TileCoord;

import net.minecraft.class_2540;

/**
 * Request for tiles in a tile range, listing tiles already held
 */
public record RequestTilePacket(
    int minTileX,
    int maxTileX,
    int minTileZ,
    int maxTileZ,
    int zoom,
    Set<TileCoord> existingTiles,
    boolean priority
) {
    /**
     * Shorthand for no held tiles and normal priority; the empty set is a new HashSet, so each
     * packet gets its own.
     */
    public RequestTilePacket(int minTileX, int maxTileX, int minTileZ, int maxTileZ, int zoom) {
        this(minTileX, maxTileX, minTileZ, maxTileZ, zoom, new HashSet<>(), false);
    }

    public RequestTilePacket(int minTileX, int maxTileX, int minTileZ, int maxTileZ, int zoom, Set<TileCoord> existingTiles) {
        this(minTileX, maxTileX, minTileZ, maxTileZ, zoom, existingTiles, false);
    }
    
    public static void write(class_2540 buf, RequestTilePacket packet) {
        buf.writeInt(packet.minTileX);
        buf.writeInt(packet.maxTileX);
        buf.writeInt(packet.minTileZ);
        buf.writeInt(packet.maxTileZ);
        buf.writeInt(packet.zoom());
        // Priority is written before the tile list, and read takes it from the same position;
        // moving it on one side only would misalign every later field.
        buf.writeBoolean(packet.priority());
        
        // Write existing tiles
        buf.writeInt(packet.existingTiles().size());
        // Each held tile carries its own zoom, which need not equal the request's zoom. Each tile
        // takes twelve bytes, so 100 held tiles add 1,200 bytes after the four-byte count.
        for (TileCoord coord : packet.existingTiles()) {
            buf.writeInt(coord.x());
            buf.writeInt(coord.z());
            buf.writeInt(coord.zoom());
        }
    }
    
    public static RequestTilePacket read(class_2540 buf) {
        int minTileX = buf.readInt();
        int maxTileX = buf.readInt();
        int minTileZ = buf.readInt();
        int maxTileZ = buf.readInt();
        int zoom = buf.readInt();
        boolean priority = buf.readBoolean();
        
        // Read existing tiles
        int existingCount = buf.readInt();
        // Set order is not kept across the wire; the tiles are rebuilt in whatever order the new
        // HashSet holds them.
        Set<TileCoord> existingTiles = new HashSet<>();
        for (int i = 0; i < existingCount; i++) {
            int x = buf.readInt();
            int z = buf.readInt();
            int zLevel = buf.readInt();
            existingTiles.add(new TileCoord(x, z, zLevel));
        }
        
        return new RequestTilePacket(minTileX, maxTileX, minTileZ, maxTileZ, zoom, existingTiles, priority);
    }
}
