/*
 * Sends a list of map tiles, each as its x, z, zoom, width and height followed by a
 * length-prefixed GZIP stream of its RGBA pixels. On write a tile uses its precomputed compressed
 * bytes when present and otherwise compresses its raw pixels on the spot. On read the length and
 * dimensions are checked before any allocation, and decompression stops with an IOException once
 * the output would exceed width × height × 4 bytes. Tiles produced by read hold only raw pixels,
 * with compressedData null.
 */
package mc.ardacraft.ardaregions.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.class_2540;

/**
 * Packet carrying tile image data
 */
public record TileDataPacket(List<TileData> tiles) {
    /**
     * Holds raw pixels, precomputed compressed bytes, or both; write prefers compressedData when
     * it is present.
     */
    public record TileData(int x, int z, int zoom, int width, int height, byte[] rgbaData, byte[] compressedData) {
        // Constructor for uncompressed data only
        public TileData(int x, int z, int zoom, int width, int height, byte[] rgbaData) {
            this(x, z, zoom, width, height, rgbaData, null);
        }
        
        // GZIP-compress raw RGBA data
        public static byte[] compressData(byte[] rgbaData) throws IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The try block closes the GZIP stream before toByteArray runs; closing finishes the
            // stream and writes its trailer, and reading the bytes any earlier would give an
            // incomplete stream.
            try (GZIPOutputStream gzos = new GZIPOutputStream(baos)) {
                gzos.write(rgbaData);
            }
            return baos.toByteArray();
        }
        
        public static void write(class_2540 buf, TileData tile) throws IOException {
            buf.writeInt(tile.x);
            buf.writeInt(tile.z);
            buf.writeInt(tile.zoom);
            buf.writeInt(tile.width);
            buf.writeInt(tile.height);
            
            // Use pre-compressed data if available, otherwise compress now
            byte[] compressed = tile.compressedData != null ? tile.compressedData : compressData(tile.rgbaData);
            // The length prefix tells read how many bytes belong to this tile before the next
            // tile's header begins.
            buf.writeInt(compressed.length);
            buf.writeBytes(compressed);
        }
        
        public static TileData read(class_2540 buf) throws IOException {
            int x = buf.readInt();
            int z = buf.readInt();
            int zoom = buf.readInt();
            int width = buf.readInt();
            int height = buf.readInt();
            int compressedLength = buf.readInt();
            // The length is checked against the bytes actually left, so a bad length fails here
            // instead of allocating a large array further down.
            if (compressedLength < 0 || compressedLength > buf.readableBytes()) {
                throw new IOException("Invalid compressed tile data length: " + compressedLength);
            }
            if (width < 0 || height < 0) {
                throw new IOException("Invalid tile dimensions: " + width + "x" + height);
            }
            long pixelCount = (long) width * height;
            // Caps the pixel count so that width × height × 4 stays a valid array size. The limit
            // is (2,147,483,647 − 8) / 4 = 536,870,909 pixels, which allows at most 2,147,483,636
            // bytes. A 256 × 256 tile has 65,536 pixels and a 262,144-byte limit.
            if (pixelCount > (Integer.MAX_VALUE - 8) / 4) {
                throw new IOException("Tile dimensions too large: " + width + "x" + height);
            }
            long maxRgbaBytes = pixelCount * 4;
            
            byte[] compressed = new byte[compressedLength];
            buf.readBytes(compressed);
            
            // Decompress
            byte[] rgbaData = decompress(compressed, maxRgbaBytes);
            return new TileData(x, z, zoom, width, height, rgbaData);
        }

        /**
         * Reads in 8 KB steps and adds each step to the running total before storing it, so
         * oversized output throws without being buffered past the limit.
         */
        private static byte[] decompress(byte[] compressed, long maxBytes) throws IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
                byte[] chunk = new byte[8192];
                long total = 0;
                int n;
                while ((n = gzis.read(chunk)) != -1) {
                    total += n;
                    if (total > maxBytes) {
                        throw new IOException("Decompressed tile data exceeds expected size of " + maxBytes + " bytes");
                    }
                    baos.write(chunk, 0, n);
                }
            }
            return baos.toByteArray();
        }
    }
    
    /**
     * Writes the tile count, then each tile in list order, matching what read expects. An
     * IOException from one tile's compression propagates and leaves the buffer partly written.
     */
    public static void write(class_2540 buf, TileDataPacket packet) throws IOException {
        buf.writeInt(packet.tiles.size());
        for (TileData tile : packet.tiles) {
            TileData.write(buf, tile);
        }
    }
    
    public static TileDataPacket read(class_2540 buf) throws IOException {
        int tileCount = buf.readInt();
        List<TileData> tiles = new ArrayList<>();
        
        for (int i = 0; i < tileCount; i++) {
            tiles.add(TileData.read(buf));
        }
        
        return new TileDataPacket(tiles);
    }
}
