/*
 * Drives the host's map screen through the region database modal and checks the results on disk
 * under DB_DIR. One test walks the whole sequence in order. The minus button does nothing while
 * the default ardaregions database is shown, and an invalid name leaves the create modal open. A
 * valid name creates maps2 and switches the editor view to it, and typing that name in the delete
 * modal removes its file while ardaregions.mv.db stays.
 */
package mc.ardacraft.ardaregions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The map's + and - buttons create and delete region databases, never ardaregions. */
class RegionDatabasesTest extends HostTestSupport {

    @BeforeAll
    static void start() throws Exception {
        clearGameDirectory();
        startHost();
    }

    @Test
    void plusCreatesAndMinusDeletesADatabaseButNeverArdaregions() throws Exception {
        runUntil("/ardaregions panel", "[screen] RegionMapScreen");
        run("tick 5");
        assertFalse(printed(run("click 283 35"), "[screen]")); // - on ardaregions opens nothing
        assertTrue(printed(run("click 257 35"), "[screen] RegionDatabaseModalScreen")); // +
        run("type bad name!");
        run("click 260 220"); // Create stays disabled
        // The modal still draws the typed text after the Create click, so the name was refused and
        // the modal is still open.
        assertTrue(printed(run("render"), "[draw] bad name!"));
        assertTrue(printed(run("key 256"), "[screen] RegionMapScreen"));
        run("click 257 35");
        run("type maps2");
        runUntil("click 260 220", "[screen] RegionMapScreen");
        assertTrue(Files.isRegularFile(DB_DIR.resolve("maps2.mv.db")));
        tickUntil(() -> "maps2".equals(ArdaRegionsClient.getRegionManager().getEditorViewDatabaseKey()));
        assertTrue(printed(run("click 283 35"), "[screen] RegionDatabaseModalScreen")); // -
        run("type maps2");
        runUntil("click 260 236", "[screen] RegionMapScreen"); // Delete
        assertFalse(Files.exists(DB_DIR.resolve("maps2.mv.db")));
        assertTrue(Files.isRegularFile(DB_DIR.resolve("ardaregions.mv.db")));
        try (var files = Files.list(DB_DIR)) {
            assertFalse(files.anyMatch(f -> f.getFileName().toString().startsWith("bad")));
        }
    }
}
