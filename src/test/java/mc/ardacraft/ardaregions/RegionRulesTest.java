/*
 * Calls ServerRegionManager directly on the host's server, seeded with shire and its child
 * hobbiton. Each test checks the manager's boolean answers, the children lists it keeps and the
 * rows it writes. All tests share that one loaded state and run in no fixed order, so each uses
 * its own region ids, and the update test puts hobbiton back under shire before it ends.
 */
package mc.ardacraft.ardaregions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import mc.ardacraft.ardaregions.data.DatabaseManager;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.server.ServerRegionManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of creating, updating and deleting regions in ServerRegionManager, on the regions the server loaded. */
class RegionRulesTest extends HostTestSupport {
    static ServerRegionManager manager;

    @BeforeAll
    static void start() throws Exception {
        clearGameDirectory();
        seedParentAndChild();
        startHost();
        manager = ServerRegionManager.getInstance();
    }

    private static Region region(String id, String parentId) {
        // The id fills both of the first two arguments; only the id and the parent id vary between
        // tests.
        return new Region(id, id, List.of(), parentId, List.of(), null);
    }

    @Test
    void createRefusesDuplicateIdAndMissingParent() throws Exception {
        // Refused in turn: an id already loaded, a parent that is not loaded, and a region naming
        // itself as its parent.
        assertFalse(manager.createRegion(region("shire", null)));
        assertFalse(manager.createRegion(region("bywater", "nowhere")));
        assertFalse(manager.createRegion(region("bywater", "bywater")));
        assertTrue(manager.createRegion(region("bywater", "shire")));
        // The new child is appended after the seeded one, so the list order is part of the check.
        assertEquals(List.of("hobbiton", "bywater"), manager.getRegion("shire").getChildrenIds());
        assertEquals(1, count("SELECT COUNT(*) FROM region_children WHERE child_id = ?", "bywater"));
        // A separate connection to the same database file inserts a child id that no region has.
        // The SQLException shows the foreign key is still enforced after the manager has saved.
        try (Connection conn = DatabaseManager.openH2Connection(DB_DIR.toAbsolutePath().toFile(), "ardaregions");
             PreparedStatement ps = conn.prepareStatement("INSERT INTO region_children (parent_id, child_id) VALUES (?, ?)")) {
            ps.setString(1, "shire");
            ps.setString(2, "nowhere");
            assertThrows(SQLException.class, ps::executeUpdate, "foreign keys hold after a save");
        }
    }

    @Test
    void updateRefusesACycleAndMovesTheChild() throws Exception {
        // hobbiton is already shire's child, so making shire hobbiton's child would close a loop.
        assertFalse(manager.updateRegion("shire", region("shire", "hobbiton")));
        assertFalse(manager.updateRegion("shire", region("shire", "shire")));
        assertTrue(manager.updateRegion("hobbiton", region("hobbiton", null)));
        assertFalse(manager.getRegion("shire").getChildrenIds().contains("hobbiton"));
        assertTrue(manager.updateRegion("hobbiton", region("hobbiton", "shire")));
        assertTrue(manager.getRegion("shire").getChildrenIds().contains("hobbiton"));
    }

    @Test
    void deleteRefusesARegionWithChildren() throws Exception {
        assertTrue(manager.createRegion(region("buckland", null)));
        assertTrue(manager.createRegion(region("brandy_hall", "buckland")));
        assertFalse(manager.deleteRegion("buckland"));
        assertTrue(manager.deleteRegion("brandy_hall"));
        assertTrue(manager.deleteRegion("buckland"));
        assertEquals(0, count("SELECT COUNT(*) FROM regions WHERE id = ?", "buckland"));
    }
}
