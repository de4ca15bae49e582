/*
 * Builds a second region database, "other", next to the seeded one, then uses the map's dropdowns
 * to move the server's editor view to it and to the Nether. It checks the regions the client
 * lists, what the map draws, the stored view row and that the view is still there after a restart.
 */
package mc.ardacraft.ardaregions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.ClientRegionManager;
import mc.ardacraft.ardaregions.data.DatabaseManager;
import mc.ardacraft.ardaregions.server.ServerRegionManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The map's DB and World dropdowns switch the server's editor view and what the map lists. */
class EditorViewTest extends HostTestSupport {

    @BeforeAll
    static void start() throws Exception {
        clearGameDirectory();
        seedParentAndChild();
        // The second database holds one region, Bree, a triangle (0,0),(9,0),(9,9) in the
        // overworld, so its regions can be told apart from the Shire's.
        DatabaseManager.createEmptyRegionDatabaseFile(DB_DIR.toAbsolutePath().toFile(), "other");
        try (Connection conn = DatabaseManager.openH2Connection(DB_DIR.toAbsolutePath().toFile(), "other")) {
            conn.createStatement().executeUpdate("INSERT INTO regions (id, name, metadata) VALUES ('bree', 'Bree', '{}')");
            conn.createStatement().executeUpdate("INSERT INTO polygons (region_id, polygon_data, polygon_order) VALUES ('bree', "
                    + "'{\"vertices\":[{\"x\":0,\"z\":0},{\"x\":9,\"z\":0},{\"x\":9,\"z\":9}],\"minY\":0,\"maxY\":99,\"world\":\"minecraft:overworld\"}', 0)");
        }
        startHost();
        // The view starts on the "ardaregions" database, so the join sync brings only its two
        // regions.
        tickUntil(() -> ArdaRegionsClient.getRegionManager().getRegionsMap().size() == 2);
    }

    @Test
    void dropdownsSwitchTheEditorDatabaseAndWorld() throws Exception {
        ClientRegionManager client = ArdaRegionsClient.getRegionManager();
        runUntil("/ardaregions panel", "[screen] RegionMapScreen");
        // The server answers with the list of databases, and the DB dropdown has two entries only
        // after that answer.
        tickUntil(() -> client.getEditorDatabaseChoices().size() == 2);
        assertTrue(run("render").contains("[draw] The Shire"));
        run("click 218 35"); // DB dropdown: ardaregions, other
        run("click 218 75"); // other
        // Switching the database makes the server send that database's regions in place of the
        // client's old ones.
        tickUntil(() -> client.getRegionsMap().containsKey("bree"));
        List<String> frame = run("render");
        assertTrue(frame.contains("[draw] Bree") && !frame.contains("[draw] The Shire"), frame.toString());
        assertEquals("other", ServerRegionManager.getInstance().getEditorViewDatabaseKey());
        run("click 166 35"); // World dropdown: overworld, the_end, the_nether
        run("click 166 95"); // the_nether
        tickUntil(() -> "minecraft:the_nether".equals(client.getEditorViewWorld()));
        // Bree's polygon is in the overworld, so with the Nether chosen the map draws nothing of
        // it.
        assertFalse(run("render").contains("[draw] Bree"));
        // The view is stored as a row in the "ardaregions" database, and that row is what lets the
        // restart below restore it.
        assertEquals(1, count("SELECT COUNT(*) FROM editor_view_context WHERE view_database_key = 'other' AND view_world = ?",
                "minecraft:the_nether"));

        quitHost();
        startHost();
        assertEquals("other", ServerRegionManager.getInstance().getEditorViewDatabaseKey(), "a restart keeps the view");
        assertEquals("minecraft:the_nether", ServerRegionManager.getInstance().getEditorViewWorld());
    }
}
