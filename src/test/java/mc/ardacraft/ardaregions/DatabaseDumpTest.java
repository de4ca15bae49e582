/*
 * Runs DatabaseDump on the database the host wrote, after seeding two regions and adding one
 * discovery, and checks the sections of the dump text.
 */
package mc.ardacraft.ardaregions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import mc.ardacraft.ardaregions.server.ServerRegionManager;
import mc.ardacraft.ardaregions.tools.DatabaseDump;

import org.junit.jupiter.api.Test;

/** DatabaseDump on the database that the host made. */
class DatabaseDumpTest extends HostTestSupport {

    @Test
    void dumpsRegionsPolygonsChildrenDiscoveriesAndCounts() throws Exception {
        clearGameDirectory();
        seedParentAndChild();
        startHost();
        ServerRegionManager.getInstance().addDiscoveredRegion(host.serverPlayer().method_5667(), "hobbiton");
        // The host is quit before the dump runs, so the dump opens the database after the host has
        // closed it.
        quitHost();

        Path out = Paths.get("dump.txt");
        // Arguments are the database path without extension and the output file.
        DatabaseDump.main(new String[] {DB_DIR.resolve("ardaregions").toString(), out.toString()});
        String dump = Files.readString(out);
        assertTrue(dump.contains("  ID: shire"), dump);
        assertTrue(dump.contains("  Parent ID: shire"), dump);
        // One polygon for each seeded region.
        assertTrue(dump.contains("Total polygons: 2"), dump);
        assertTrue(dump.contains("Relationship #1: shire -> hobbiton"), dump);
        assertTrue(dump.contains("  Region ID: hobbiton"), dump);
        assertTrue(dump.contains("Total discoveries: 1"), dump);
        assertTrue(dump.contains("=== SUMMARY STATISTICS ==="), dump);
    }
}
