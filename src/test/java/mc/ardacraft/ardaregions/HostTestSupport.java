package mc.ardacraft.ardaregions;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import host.Console;
import host.Host;
import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.screen.RegionMapScreen;
import mc.ardacraft.ardaregions.data.DatabaseManager;

import org.junit.jupiter.api.AfterAll;

/**
 * Starts the host example in this test JVM, whose working directory (target/game) is the game
 * directory, and drives it with input lines as a player would.
 */
public abstract class HostTestSupport {
    protected static final List<String> OUT = new CopyOnWriteArrayList<>();
    protected static final Path DB_DIR = Paths.get("saves", "world", "arda-regions", "db");
    protected static Host host;

    /** Starts the host on the game directory and runs its first tick. */
    protected static Host startHost() {
        Console.sink = OUT::add;
        host = Host.start();
        host.tick();
        return host;
    }

    /** Deletes everything in the game directory. */
    protected static void clearGameDirectory() throws IOException {
        Path gameDir = Paths.get("").toAbsolutePath();
        assertTrue(gameDir.endsWith(Paths.get("target", "game")), "tests run in target/game, not " + gameDir);
        try (Stream<Path> files = Files.walk(gameDir)) {
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(gameDir)).map(Path::toFile).forEach(File::delete);
        }
    }

    @AfterAll
    static void quitHost() {
        if (host != null) {
            host.quit();
            host = null;
        }
    }

    /** Runs one line (and its tick) and gives the lines it printed. */
    protected static List<String> run(String line) {
        int from = OUT.size();
        host.run(line);
        return new ArrayList<>(OUT.subList(from, OUT.size()));
    }

    /** Runs one line, then ticks until a printed line contains the text (work off the game thread takes a moment). */
    protected static List<String> runUntil(String line, String expected) throws InterruptedException {
        int from = OUT.size();
        host.run(line);
        for (int i = 0; i < 500; i++) {
            List<String> printed = new ArrayList<>(OUT.subList(from, OUT.size()));
            if (printed.stream().anyMatch(l -> l.contains(expected))) {
                return printed;
            }
            Thread.sleep(10);
            host.tick();
        }
        fail("never printed '" + expected + "', got " + OUT.subList(from, OUT.size()));
        return List.of();
    }

    /** Ticks until the condition holds (answers from the other side take a few ticks). */
    protected static void tickUntil(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            host.tick();
        }
        assertTrue(condition.getAsBoolean(), "condition never held");
    }

    /** The map reads the cursor's world position on even screen ticks only, so the line runs on one. */
    protected static void onEvenTick(String line) {
        RegionMapScreen screen = (RegionMapScreen) Host.client().field_1755;
        tickUntil(() -> screen.getTicksSinceInit() % 2 == 0);
        run(line);
    }

    protected static boolean printed(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    /** Empties the game directory, seeds the parent and child, starts the host and waits for the join sync. */
    protected static void startWithParentAndChild() throws Exception {
        clearGameDirectory();
        seedParentAndChild();
        startHost();
        tickUntil(() -> ArdaRegionsClient.getRegionManager().getRegionsMap().size() == 2);
    }

    /** Writes a BlueMap tile ({@code <zoom>/x<X>/z<Z>.png}) under bluemap/web/maps/arda/tiles. */
    protected static void writeBlueMapTile(String tile, BufferedImage image) throws IOException {
        Path png = Paths.get("bluemap", "web", "maps", "arda", "tiles").resolve(tile);
        Files.createDirectories(png.getParent());
        ImageIO.write(image, "png", png.toFile());
    }

    /** A blank tile of BlueMap's size: the colour half above the height half. */
    protected static BufferedImage blankTile() {
        return new BufferedImage(501, 1002, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Puts regions into the world's region database with SQL before the host starts: a parent
     * square 0..100 and a child square 20..60 inside it, both discoverable, Y 0..255.
     */
    protected static void seedParentAndChild() throws SQLException {
        DatabaseManager.createEmptyRegionDatabaseFile(DB_DIR.toAbsolutePath().toFile(), "ardaregions");
        try (Connection conn = DatabaseManager.openH2Connection(DB_DIR.toAbsolutePath().toFile(), "ardaregions")) {
            insertRegion(conn, "shire", "The Shire", null, 0, 100);
            insertRegion(conn, "hobbiton", "Hobbiton", "shire", 20, 60);
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO region_children (parent_id, child_id) VALUES (?, ?)")) {
                ps.setString(1, "shire");
                ps.setString(2, "hobbiton");
                ps.executeUpdate();
            }
        }
    }

    protected static void insertRegion(Connection conn, String id, String name, String parentId, int min, int max) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO regions (id, name, parent_id, metadata) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, id);
            ps.setString(2, name);
            ps.setString(3, parentId);
            ps.setString(4, "{\"description\":\"About " + name + "\",\"discoverable\":true}");
            ps.executeUpdate();
        }
        String polygon = String.format("{\"vertices\":[{\"x\":%d,\"z\":%d},{\"x\":%d,\"z\":%d},{\"x\":%d,\"z\":%d},{\"x\":%d,\"z\":%d}],"
                + "\"minY\":0,\"maxY\":255,\"world\":\"minecraft:overworld\"}", min, min, max, min, max, max, min, max);
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO polygons (region_id, polygon_data, polygon_order) VALUES (?, ?, 0)")) {
            ps.setString(1, id);
            ps.setString(2, polygon);
            ps.executeUpdate();
        }
    }

    /** Counts rows of a query with one string parameter on the world's region database (after the host closed it). */
    protected static int count(String sql, String value) throws SQLException {
        try (Connection conn = DatabaseManager.openH2Connection(DB_DIR.toAbsolutePath().toFile(), "ardaregions");
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, value);
            try (var rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }
}
