/*
 * Converts a BlueMap-style tile folder into gzipped raw-RGBA tile files, working through zoom
 * levels 1 to 3 in order. For each level it collects every PNG under the level folder, then runs
 * one task per file on its own pool, waiting for all of them before starting the next level. Each
 * task parses x and z from the file's relative path, reads the bytes, lights and crops them
 * through ServerTileProcessor.processTile, and writes the result under outputDir. Per-tile
 * failures are counted rather than thrown, and shutdown stops the pool once processing is done.
 */
package mc.ardacraft.ardaregions.server.tile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import mc.ardacraft.ardaregions.util.TileCoord;

public class BulkTileProcessor {
    private final String bluemapBasePath;
    private final File outputDir;
    private final ExecutorService processorPool;
    private static final String TILE_EXTENSION = ".tile";
    
    public BulkTileProcessor(String bluemapBasePath, File outputDir) {
        this.bluemapBasePath = bluemapBasePath;
        this.outputDir = outputDir;
        
        // Use a work-stealing pool
        int poolSize = Math.max(16, Runtime.getRuntime().availableProcessors() * 4);
        this.processorPool = Executors.newWorkStealingPool(poolSize);
    }
    
    /**
     * Process all tiles from Bluemap folder (zoom levels 1-3) and save to our processed format.
     */
    public ProcessingStats processAllTiles() throws IOException {
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        
        // Process all zoom levels (1-3)
        ProcessingStats stats = new ProcessingStats();
        long startTime = System.currentTimeMillis();
        
        // A zoom folder that does not exist is skipped and adds nothing to the stats.
        for (int zoom = 1; zoom <= 3; zoom++) {
            int zoomLevel = zoom; // Make final for lambda
            Path zoomPath = Paths.get(bluemapBasePath, String.valueOf(zoomLevel));
            if (!Files.exists(zoomPath)) {
                continue;
            }
            
            // Collect all PNG files at this zoom level using a custom file visitor
            List<Path> tileFiles = new ArrayList<>();
            // The walk is recursive, so PNGs at any depth are collected; ones outside the xN/zM
            // layout fail coordinate parsing and end up in the error count.
            Files.walkFileTree(zoomPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (file.toString().endsWith(".png")) {
                        tileFiles.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            
            int totalTiles = tileFiles.size();
            AtomicInteger processed = new AtomicInteger(0);
            AtomicInteger errors = new AtomicInteger(0);
            
            // Process tiles in parallel
            List<CompletableFuture<Void>> futures = tileFiles.stream()
                .map(tileFile -> CompletableFuture.runAsync(() -> {
                    try {
                        processTile(tileFile, zoomLevel);
                        // Only reached when processTile returns normally; any exception lands in
                        // errors instead, so one bad tile never aborts the run.
                        processed.incrementAndGet();
                    } catch (Exception e) {
                        errors.incrementAndGet();
                    }
                }, processorPool))
                .collect(Collectors.toList());
            
            // Wait for all tiles at this zoom level to complete
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            
            // Read only after join, so both counters hold their final totals for this zoom level.
            stats.tilesProcessed += processed.get();
            stats.errors += errors.get();
        }
        
        stats.durationMs = System.currentTimeMillis() - startTime;
        
        return stats;
    }
    
    /**
     * Process a single tile file - read PNG, split, extract, and save to our format.
     */
    private void processTile(Path tileFile, int zoom) throws IOException {
        // Extract coordinates from path relative to the zoom folder (e.g., "x0/z-1.png" -> TileCoord(0, -1, zoom))
        Path zoomBasePath = Paths.get(bluemapBasePath, String.valueOf(zoom));
        // The path must be made relative to the zoom folder, because parseCoordFromPath expects it
        // to begin with the x directory name.
        Path relativePath = zoomBasePath.relativize(tileFile);
        TileCoord coord = parseCoordFromPath(relativePath, zoom);
        if (coord == null) {
            throw new IOException("Could not parse coordinates from path: " + relativePath);
        }
        
        // Load PNG data
        byte[] pngData = loadTileData(tileFile);
        if (pngData == null) {
            throw new IOException("Could not load tile data from: " + tileFile);
        }
        
        // Process: split, extract lighting, convert to RGBA
        ServerTileProcessor.ProcessedTileData processed = ServerTileProcessor.processTile(pngData);
        
        // Save to our format
        File outputFile = getOutputFile(coord);
        // Creates tiles/<zoom>/<x> before the stream opens, since FileOutputStream does not create
        // missing directories.
        outputFile.getParentFile().mkdirs();
        
        // Resources close in reverse order, so the GZIP trailer is written before the file closes.
        // The layout, two big-endian ints then width*height*4 bytes, is what
        // ServerTileManager.loadProcessedTile reads back.
        try (FileOutputStream fos = new FileOutputStream(outputFile);
             GZIPOutputStream gzos = new GZIPOutputStream(fos);
             DataOutputStream dos = new DataOutputStream(gzos)) {
            
            // Write width and height
            dos.writeInt(processed.width);
            dos.writeInt(processed.height);
            
            // Write RGBA data
            dos.write(processed.rgbaData);
        }
    }
    
    /**
     * Load tile data using a memory-mapped file.
     */
    private byte[] loadTileData(Path tileFile) throws IOException {
        long fileSize = Files.size(tileFile);
        // Rejected because FileChannel.map and a Java byte array are both limited to int sizes.
        if (fileSize > Integer.MAX_VALUE) {
            throw new IOException("Tile file too large: " + fileSize);
        }
        
        try (FileChannel channel = FileChannel.open(tileFile, StandardOpenOption.READ)) {
            ByteBuffer mappedBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, fileSize);
            byte[] data = new byte[(int)fileSize];
            mappedBuffer.get(data);
            return data;
        }
    }
    
    private File getOutputFile(TileCoord coord) {
        // The layout tiles/<zoom>/<x>/<z>.tile must match the path that
        // ServerTileManager.loadProcessedTile builds.
        File zoomDir = new File(outputDir, "tiles/" + coord.zoom());
        File xDir = new File(zoomDir, String.valueOf(coord.x()));
        return new File(xDir, coord.z() + TILE_EXTENSION);
    }
    
    private TileCoord parseCoordFromPath(Path relativePath, int zoom) {
        try {
            // Path format: "x0/z-1.png" or "x0/z1.png" (relative to zoom folder)
            String pathStr = relativePath.toString();
            
            // Remove .png extension
            if (pathStr.endsWith(".png")) {
                pathStr = pathStr.substring(0, pathStr.length() - 4);
            }
            
            // Split path into x and z parts
            // Format is: x0/z-1 or x0/z1
            pathStr = pathStr.replace(relativePath.getFileSystem().getSeparator(), "/");
            // Takes the first "z" in the whole path, so the directory part must not contain one.
            int zIndex = pathStr.indexOf("z");
            if (zIndex == -1) return null;
            
            // Worked example with "x0/z-1": zIndex is 3, xPart is "0/" (the leading "x" is
            // skipped), and zPart is "-1", giving TileCoord(0, -1, zoom).
            String xPart = pathStr.substring(1, zIndex);
            String zPart = pathStr.substring(zIndex + 1);
            
            int x = parseNumberFromPath(xPart);
            int z = parseNumberFromPath(zPart);
            
            return new TileCoord(x, z, zoom);
        } catch (Exception e) {
            // Any parse failure, such as a non-numeric part or a path too short to cut, becomes
            // null, which processTile turns into an IOException.
            return null;
        }
    }
    
    private int parseNumberFromPath(String pathPart) {
        // Remove any directory separators
        String numberStr = pathPart.replace("/", "");
        // An empty part, as in "x/z.png", silently parses as 0.
        if (numberStr.isEmpty()) return 0;
        return Integer.parseInt(numberStr);
    }
    
    public void shutdown() {
        processorPool.shutdown();
        try {
            // Lets running tasks finish for up to 30 seconds before interrupting them.
            if (!processorPool.awaitTermination(30, TimeUnit.SECONDS)) {
                processorPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            processorPool.shutdownNow();
            // Restores the interrupt flag so callers can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Holds totals summed over all zoom levels. durationMs covers both the directory scans and the
     * tile processing.
     */
    public static class ProcessingStats {
        public int tilesProcessed = 0;
        public int errors = 0;
        public long durationMs = 0;
    }
}
