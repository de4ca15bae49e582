/*
 * Serializes a map of regions together with a set of discovered region ids and two view strings
 * into buffers, and reads them back. A small payload goes out as one packet whose layout is
 * exactly that of write: region count, the regions, the discovery block, then the two view
 * strings; read parses the same order. When that encoding is larger than
 * MAX_REGION_SYNC_PACKET_BYTES, encodeNetworkPackets instead packs the regions, sorted by id,
 * greedily into several v2 packets. Each v2 packet starts with SYNC_V2_MARKER, the packet total
 * and its index, and only packet 0 carries the discovery block and view strings. Regions, polygons
 * and metadata use one record layout in both forms, through writeRegion and readRegion.
 */
package mc.ardacraft.ardaregions.network;

import io.netty.buffer.Unpooled;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;

import net.minecraft.class_2540;

/**
 * Sync payload carrying region data and player discovery state.
 *
 * If the full payload exceeds {@link #MAX_REGION_SYNC_PACKET_BYTES}, it is split into multiple
 * packets.
 */
public record RegionDataSyncPayload(
        Map<String, Region> regions,
        Set<String> discoveredRegions,
        String viewDatabaseKey,
        String viewWorld
) {
    /**
     * The high bit is set, so read as an int this value is negative and can never equal the
     * non-negative region count that opens a packet written by write.
     */
    public static final int SYNC_V2_MARKER = 0x80000202;
    /** Maximum encoded size of a single sync packet. */
    public static final int MAX_REGION_SYNC_PACKET_BYTES = 900_000;

    /** Total chunk count used while measuring; the final packets carry the real count. */
    private static final int MEASURE_TOTAL_CHUNKS_PLACEHOLDER = Integer.MAX_VALUE;

    /**
     * Writes the single-packet (v1) layout, and the field order must match read exactly. Null view
     * strings are written as empty strings, so after a round trip read returns "" rather than
     * null.
     */
    public static void write(class_2540 buf, RegionDataSyncPayload payload) {
        buf.writeInt(payload.regions.size());
        // Regions go out in the map's own iteration order, but read rebuilds them into a HashMap,
        // so that order is not kept.
        for (Map.Entry<String, Region> entry : payload.regions.entrySet()) {
            writeRegion(buf, entry.getKey(), entry.getValue());
        }

        writeDiscoveryBlock(buf, payload.discoveredRegions);

        buf.method_10814(payload.viewDatabaseKey != null ? payload.viewDatabaseKey : "");
        buf.method_10814(payload.viewWorld != null ? payload.viewWorld : "");
    }

    /**
     * Builds one or more custom payload packets. Small payloads produce a single packet (v1 format).
     * Large region maps are split across multiple packets (v2 format with chunk metadata).
     */
    public static List<class_2540> encodeNetworkPackets(RegionDataSyncPayload payload) {
        // The whole payload is encoded once to learn its size; if it fits, this same buffer
        // becomes the packet, so nothing is encoded twice.
        class_2540 probe = new class_2540(Unpooled.buffer());
        write(probe, payload);
        if (probe.readableBytes() <= MAX_REGION_SYNC_PACKET_BYTES) {
            return Collections.singletonList(probe);
        }
        // The oversized probe is not returned, so it is released here before chunking; the caller
        // owns whichever buffers are returned.
        probe.release();
        return encodeChunkedV2(payload);
    }

    /**
     * Parses the v1 layout produced by write. Regions that share an id overwrite each other in the
     * map, and the last one read wins.
     */
    public static RegionDataSyncPayload read(class_2540 buf) {
        int regionCount = buf.readInt();
        Map<String, Region> regions = new HashMap<>();

        for (int i = 0; i < regionCount; i++) {
            Map.Entry<String, Region> entry = readRegion(buf);
            regions.put(entry.getKey(), entry.getValue());
        }

        Set<String> discoveredRegions = readDiscoveryBlock(buf);

        String viewDatabaseKey = buf.method_19772();
        String viewWorld = buf.method_19772();

        return new RegionDataSyncPayload(regions, discoveredRegions, viewDatabaseKey, viewWorld);
    }

    /** Reads one encoded region entry (v1) or one region record (v2 each slice). */
    public static Map.Entry<String, Region> readRegionEntry(class_2540 buf) {
        return readRegion(buf);
    }

    /**
     * Reads the count-prefixed ids written by writeDiscoveryBlock; a count of zero gives an empty
     * set.
     */
    public static Set<String> readDiscoveryBlock(class_2540 buf) {
        int discoveredCount = buf.readInt();
        Set<String> discoveredRegions = new HashSet<>();
        for (int i = 0; i < discoveredCount; i++) {
            discoveredRegions.add(buf.method_19772());
        }
        return discoveredRegions;
    }

    private static void writeDiscoveryBlock(class_2540 buf, Set<String> discoveredRegions) {
        // Ids are sorted so the same set always encodes to the same bytes, whatever the set's
        // iteration order.
        List<String> sorted = new ArrayList<>(discoveredRegions);
        Collections.sort(sorted);
        buf.writeInt(sorted.size());
        for (String regionId : sorted) {
            buf.method_10814(regionId);
        }
    }

    /**
     * Every v2 packet starts with the marker, the packet total and this packet's index, twelve
     * bytes in all. The discovery block and view strings follow only when includeMeta is set, and
     * encodeChunkedV2 sets it for index 0 alone.
     */
    private static void writeV2ChunkHeader(class_2540 buf, int totalChunks, int chunkIndex,
                                           boolean includeMeta, RegionDataSyncPayload meta) {
        buf.writeInt(SYNC_V2_MARKER);
        buf.writeInt(totalChunks);
        buf.writeInt(chunkIndex);
        if (includeMeta) {
            writeDiscoveryBlock(buf, meta.discoveredRegions);
            buf.method_10814(meta.viewDatabaseKey != null ? meta.viewDatabaseKey : "");
            buf.method_10814(meta.viewWorld != null ? meta.viewWorld : "");
        }
    }

    /**
     * Region block of a v2 packet: its own count, then the regions in the slice's insertion order,
     * which encodeChunkedV2 keeps sorted by id. A later packet therefore spends 16 bytes (marker,
     * total, index, count) before its first region.
     */
    private static void writeV2ChunkRegions(class_2540 buf, Map<String, Region> slice) {
        buf.writeInt(slice.size());
        for (Map.Entry<String, Region> entry : slice.entrySet()) {
            writeRegion(buf, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Encodes a candidate packet into a scratch buffer only to get its byte count, then releases
     * the buffer.
     */
    private static int measureV2Chunk(int totalChunks, int chunkIndex, boolean includeMeta,
                                      RegionDataSyncPayload meta, Map<String, Region> slice) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        writeV2ChunkHeader(buf, totalChunks, chunkIndex, includeMeta, meta);
        writeV2ChunkRegions(buf, slice);
        int byteCount = buf.readableBytes();
        buf.release();
        return byteCount;
    }

    private static List<class_2540> encodeChunkedV2(RegionDataSyncPayload payload) {
        // Sorting the ids makes the split deterministic and keeps each packet's regions in id
        // order.
        List<String> keys = new ArrayList<>(payload.regions.keySet());
        Collections.sort(keys);

        List<LinkedHashMap<String, Region>> chunks = new ArrayList<>();
        int max = MAX_REGION_SYNC_PACKET_BYTES;
        int i = 0;
        // Greedy packing: each pass of the outer loop fills one packet with as many of the
        // following ids as fit under the cap.
        while (i < keys.size()) {
            LinkedHashMap<String, Region> cur = new LinkedHashMap<>();
            while (i < keys.size()) {
                String id = keys.get(i);
                Region reg = payload.regions.get(id);
                // The candidate is a copy, so a region that does not fit leaves cur unchanged and
                // is retried as the first region of the next packet.
                LinkedHashMap<String, Region> trial = new LinkedHashMap<>(cur);
                trial.put(id, reg);
                int chunkIndex = chunks.size();
                // Only the first packet carries the discovery and view metadata, so its header is
                // larger and it may hold fewer regions than a later packet.
                boolean includeMeta = (chunkIndex == 0);
                // writeInt always takes four bytes, so measuring with the placeholder total gives
                // the same size as the real total written later.
                int bytes = measureV2Chunk(MEASURE_TOTAL_CHUNKS_PLACEHOLDER, chunkIndex, includeMeta, payload, trial);
                if (bytes <= max) {
                    cur = trial;
                    i++;
                } else if (cur.isEmpty()) {
                    cur.put(id, reg);
                    i++;
                    break;
                } else {
                    // The region does not fit after the others already chosen, so the current
                    // packet is closed and the region starts the next one.
                    break;
                }
            }
            if (!cur.isEmpty()) {
                chunks.add(cur);
            }
        }

        int total = chunks.size();
        // No packets are built only when the region map is empty. In that case a single packet
        // with total 1, index 0, the metadata and a zero region count is returned.
        if (total == 0) {
            class_2540 buf = new class_2540(Unpooled.buffer());
            writeV2ChunkHeader(buf, 1, 0, true, payload);
            writeV2ChunkRegions(buf, Collections.emptyMap());
            return Collections.singletonList(buf);
        }

        List<class_2540> out = new ArrayList<>(total);
        for (int c = 0; c < total; c++) {
            class_2540 buf = new class_2540(Unpooled.buffer());
            // The real total is now known and replaces the placeholder in the same four bytes, so
            // each packet matches its measured size.
            writeV2ChunkHeader(buf, total, c, c == 0, payload);
            writeV2ChunkRegions(buf, chunks.get(c));
            // Reached only by a packet holding a single oversized region; that packet is still
            // returned, with a warning on standard error.
            if (buf.readableBytes() > MAX_REGION_SYNC_PACKET_BYTES) {
                System.err.println("[ArdaRegions] Region sync chunk still exceeds packet cap (single region too large?). Size="
                        + buf.readableBytes());
            }
            out.add(buf);
        }
        return out;
    }

    /**
     * Appends one encoded region entry (same format as the full-sync region block) to {@code buf}.
     */
    public static void writeRegionToBuf(class_2540 buf, String id, Region region) {
        // The bytes written here are read back by readRegionEntry.
        writeRegion(buf, id, region);
    }

    /**
     * Record layout: id, name, polygon count and polygons, a parent-present flag with the optional
     * parent id, child count and child ids, then metadata count and key/tagged-value pairs.
     * readRegion reads the same fields in the same order.
     */
    private static void writeRegion(class_2540 buf, String id, Region region) {
        buf.method_10814(id);
        buf.method_10814(region.getName());

        // Polygons
        buf.writeInt(region.getPolygons().size());
        for (Polygon polygon : region.getPolygons()) {
            writePolygon(buf, polygon);
        }

        // Hierarchy
        buf.writeBoolean(region.getParentId() != null);
        // The flag lets a null parent round-trip as null instead of becoming an empty string.
        if (region.getParentId() != null) {
            buf.method_10814(region.getParentId());
        }

        buf.writeInt(region.getChildrenIds().size());
        for (String childId : region.getChildrenIds()) {
            buf.method_10814(childId);
        }

        // Metadata
        buf.writeInt(region.getMetadata().size());
        // Metadata is written in the map's iteration order; each entry carries its own key, so the
        // reader does not depend on that order.
        for (Map.Entry<String, Object> entry : region.getMetadata().entrySet()) {
            buf.method_10814(entry.getKey());
            writeMetadataValue(buf, entry.getValue());
        }
    }

    private static Map.Entry<String, Region> readRegion(class_2540 buf) {
        String id = buf.method_19772();
        String name = buf.method_19772();

        // Polygons
        int polygonCount = buf.readInt();
        List<Polygon> polygons = new ArrayList<>();
        for (int i = 0; i < polygonCount; i++) {
            polygons.add(readPolygon(buf));
        }

        // Hierarchy
        String parentId = null;
        if (buf.readBoolean()) {
            parentId = buf.method_19772();
        }

        int childrenCount = buf.readInt();
        List<String> childrenIds = new ArrayList<>();
        for (int i = 0; i < childrenCount; i++) {
            childrenIds.add(buf.method_19772());
        }

        // Metadata
        int metadataCount = buf.readInt();
        Map<String, Object> metadata = new HashMap<>();
        for (int i = 0; i < metadataCount; i++) {
            String key = buf.method_19772();
            Object value = readMetadataValue(buf);
            metadata.put(key, value);
        }

        Region region = new Region(id, name, polygons, parentId, childrenIds, metadata);
        return new AbstractMap.SimpleEntry<>(id, region);
    }

    /**
     * Per polygon: vertex count, then x and z as doubles (16 bytes per vertex), minY, maxY, then
     * the world. A four-vertex polygon takes 4 + 64 + 8 = 76 bytes plus the world string.
     */
    private static void writePolygon(class_2540 buf, Polygon polygon) {
        buf.writeInt(polygon.getVertices().size());
        for (Point2D vertex : polygon.getVertices()) {
            buf.writeDouble(vertex.x);
            buf.writeDouble(vertex.z);
        }
        buf.writeInt(polygon.getMinY());
        buf.writeInt(polygon.getMaxY());
        buf.method_10814(polygon.getWorld());
    }

    private static Polygon readPolygon(class_2540 buf) {
        int vertexCount = buf.readInt();
        List<Point2D> vertices = new ArrayList<>();
        for (int i = 0; i < vertexCount; i++) {
            double x = buf.readDouble();
            double z = buf.readDouble();
            vertices.add(new Point2D(x, z));
        }
        int minY = buf.readInt();
        int maxY = buf.readInt();
        String world = buf.method_19772();
        return new Polygon(vertices, minY, maxY, world);
    }

    /**
     * Each value gets a one-byte tag: 0 null, 1 Boolean, 2 Integer, 3 Double, and 4 anything else
     * as its toString. Types outside the first four come back as strings, so a Long 5 is read back
     * as the String "5".
     */
    private static void writeMetadataValue(class_2540 buf, Object value) {
        if (value == null) {
            buf.writeByte(0);
        } else if (value instanceof Boolean) {
            buf.writeByte(1);
            buf.writeBoolean((Boolean) value);
        } else if (value instanceof Integer) {
            buf.writeByte(2);
            buf.writeInt((Integer) value);
        } else if (value instanceof Double) {
            buf.writeByte(3);
            buf.writeDouble((Double) value);
        } else {
            buf.writeByte(4);
            buf.method_10814(value.toString());
        }
    }

    /**
     * Tags come from writeMetadataValue; any unknown tag is read as a string, the same as tag 4.
     */
    private static Object readMetadataValue(class_2540 buf) {
        byte type = buf.readByte();
        switch (type) {
            case 0:
                return null;
            case 1:
                return buf.readBoolean();
            case 2:
                return buf.readInt();
            case 3:
                return buf.readDouble();
            case 4:
                return buf.method_19772();
            default:
                return buf.method_19772();
        }
    }
}
