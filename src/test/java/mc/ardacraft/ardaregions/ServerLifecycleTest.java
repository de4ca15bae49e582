/*
 * Starts the host twice on one seeded database and checks what survives: the regions, their
 * metadata, the editor view defaults and a player's discovery. The second start reads a
 * gameplay.json cut off mid-object and must still load everything.
 */
package mc.ardacraft.ardaregions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Set;
import java.util.UUID;

import mc.ardacraft.ardaregions.data.DatabaseManager;
import mc.ardacraft.ardaregions.server.ServerRegionManager;

import org.junit.jupiter.api.Test;

/** Server start and stop. */
class ServerLifecycleTest extends HostTestSupport {

    @Test
    void startLoadsTheDatabaseAndARestartFindsTheRegions() throws Exception {
        clearGameDirectory();
        seedParentAndChild();
        try (Connection conn = DatabaseManager.openH2Connection(DB_DIR.toAbsolutePath().toFile(), "ardaregions");
             PreparedStatement ps = conn.prepareStatement("UPDATE regions SET metadata = ? WHERE id = ?")) {
            // The metadata is written before the server starts, so the load path has to parse it;
            // createdAt is larger than an int can hold.
            ps.setString(1, "{\"discoverable\":true,\"createdAt\":1700000000000}");
            ps.setString(2, "shire");
            ps.executeUpdate();
        }
        startHost();

        assertTrue(Files.isRegularFile(DB_DIR.resolve("ardaregions.mv.db")));
        assertTrue(Files.isRegularFile(Paths.get("saves", "world", "serverconfig", "arda-regions", "gameplay.json")));
        ServerRegionManager manager = ServerRegionManager.getInstance();
        assertEquals(Set.of("shire", "hobbiton"), manager.getAllRegions().keySet());
        // The expected value is a Long, so a value loaded as an Integer or a Double would fail
        // this check.
        assertEquals(1700000000000L, manager.getRegion("shire").getMetadata("createdAt"), "a timestamp loads whole");
        assertEquals("ardaregions", manager.getEditorViewDatabaseKey());
        assertEquals("minecraft:overworld", manager.getEditorViewWorld());
        UUID player = host.serverPlayer().method_5667();
        manager.addDiscoveredRegion(player, "shire");

        quitHost();
        // The row is counted after quitHost, so the discovery must be written by the time the
        // server stops.
        assertEquals(1, count("SELECT COUNT(*) FROM player_discoveries WHERE region_id = ?", "shire"));
        // A gameplay.json broken by a hand edit falls back to the defaults
        Files.writeString(Paths.get("saves", "world", "serverconfig", "arda-regions", "gameplay.json"), "{\"discoveryDatabaseBase\": ");
        startHost();
        assertEquals(Set.of("shire", "hobbiton"), manager.getAllRegions().keySet());
        assertEquals(java.util.List.of("hobbiton"), manager.getRegion("shire").getChildrenIds());
        // loadPlayerDiscoveries reads the discovery saved before the restart back from the
        // database.
        assertEquals(Set.of("shire"), manager.loadPlayerDiscoveries(player));
    }
}
