/*
 * Plays one region's life on the map screen by clicking at fixed pixels, then checks
 * ServerRegionManager and the database after each step. The tests run by @Order and share state:
 * the first draws the region, the next two edit it and the fourth deletes it, so none of them can
 * run alone. drawn() and vertices() read through the server, so each step waits with tickUntil
 * until a save has reached it. The last test turns to the seeded shire region and its hobbiton
 * child.
 */
package mc.ardacraft.ardaregions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.server.ServerRegionManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Drawing, saving, editing and deleting a region on the map screen. The map opens centred on the
 * player at 0,0, 244 blocks to a pixel; the details panel is on the right and scrolls.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RegionEditingTest extends HostTestSupport {

    @BeforeAll
    static void openMap() throws Exception {
        clearGameDirectory();
        seedParentAndChild();
        startHost();
        runUntil("/ardaregions panel", "[screen] RegionMapScreen");
    }

    private static Region drawn() {
        // Returns null while no such region exists, which the tests use to wait for a save or a
        // delete. If two names matched, whichever the map's values yield first would win.
        return ServerRegionManager.getInstance().getAllRegions().values().stream()
                .filter(r -> r.getName().startsWith("Rivendell")).findFirst().orElse(null);
    }

    private static String vertices(Region region) {
        StringBuilder text = new StringBuilder();
        // Only polygon 0 is read, so this throws on a region without polygons; the fourth test
        // therefore polls getPolygons().isEmpty() instead.
        for (Point2D v : region.getPolygons().get(0).getVertices()) {
            text.append(Math.round(v.x)).append(',').append(Math.round(v.z)).append(' ');
        }
        return text.toString().trim();
    }

    /** Scrolls the details panel to its top, then 20 pixels a notch down: 8 notches bring Min Y to 158, Max Y to 202, Add Polygon to 258 and a polygon's Edit and Delete to 302. */
    private static void scrollPanel(int notchesDown) {
        run("scroll 500 200 10");
        run("scroll 500 200 -" + notchesDown);
    }

    @Test
    @Order(1)
    void drawAndSaveANewRegion() {
        run("click 500 20");
        run("click 450 340");
        run("click 500 128");
        run("type Rivendell");
        run("click 450 340");
        run("tick 5");
        assertNull(drawn(), "Save stays disabled without a polygon");

        scrollPanel(8);
        run("click 500 266");
        // The corners lie 50 pixels either side of 274,180, where the player at 0,0 is drawn, so
        // each becomes ±12207 blocks (50 × about 244.14), the numbers asserted below.
        for (String corner : List.of("224 130", "324 130", "324 230", "224 230")) {
            run("click " + corner);
        }
        run("click 274 180 1");
        run("click 450 340");
        tickUntil(() -> drawn() != null);
        assertEquals("-12207,-12207 12207,-12207 12207,12207 -12207,12207", vertices(drawn()));
        tickUntil(() -> printed(run("render"), "[draw] Rivendell"));
    }

    @Test
    @Order(2)
    void changeItsFieldsAndSave() throws Exception {
        scrollPanel(0);
        run("click 500 128");
        run("key 269");
        // The key press and typing add to the existing name, giving Rivendell Vale, the name
        // waited for below.
        run("type  Vale");
        run("click 500 172");
        run("type Elven refuge");
        run("click 500 228");
        // The assertions below rely on these clicks at 228, 288 and 272 to set the parent to shire
        // and discoverable to false.
        run("click 500 288");
        run("click 500 272");
        scrollPanel(8);
        // After eight notches the Min Y and Max Y fields sit near 158 and 202, so the clicks at
        // 168 and 212 land inside them; the key presses before typing replace the old value with
        // 10 and 200.
        for (String field : List.of("168", "212")) {
            run("click 500 " + field);
            run("key 269");
            for (int i = 0; i < 3; i++) {
                run("key 259");
            }
            run("type " + (field.equals("168") ? "10" : "200"));
        }
        run("click 450 340");
        tickUntil(() -> drawn().getName().equals("Rivendell Vale"));
        Region saved = drawn();
        assertEquals("Elven refuge", saved.getDescription());
        assertEquals("shire", saved.getParentId());
        assertEquals(false, saved.getMetadata("discoverable"));
        assertEquals(10, saved.getPolygons().get(0).getMinY());
        assertEquals(200, saved.getPolygons().get(0).getMaxY());
        assertEquals(1, count("SELECT COUNT(*) FROM regions WHERE parent_id = 'shire' AND name = ?", "Rivendell Vale"));
    }

    @Test
    @Order(3)
    void editItsPolygonOnTheMap() {
        run("click 460 310");
        // Corner 224,130 is dragged 20 pixels up and left to 204,110, 70 pixels from the centre,
        // so it becomes -17090 (70 × about 244.14). The expected list also has a new vertex
        // 12207,0 where the right edge was pressed. It has no 12207,12207 corner, the one clicked
        // at 324 230 with the trailing 1.
        run("press 224 130");
        run("drag 224 130 0 -20 -20");
        run("release 204 110");
        run("press 324 180");
        run("drag 324 180 0 1 0");
        run("release 325 180");
        run("click 324 230 1");
        run("click 274 180 1");
        tickUntil(() -> vertices(drawn()).equals("-17090,-17090 12207,-12207 12207,0 -12207,12207"));
    }

    @Test
    @Order(4)
    void deleteItsPolygonThenTheRegion() throws Exception {
        // The id is read first because drawn() returns null once the region is gone.
        String id = drawn().getId();
        scrollPanel(8);
        run("click 560 310");
        tickUntil(() -> drawn().getPolygons().isEmpty());
        run("click 580 340");
        tickUntil(() -> drawn() == null);
        assertEquals(0, count("SELECT COUNT(*) FROM regions WHERE name = ?", "Rivendell Vale"));
        assertEquals(0, count("SELECT COUNT(*) FROM region_children WHERE child_id = ?", id), "its parent lists it no more");
    }

    @Test
    @Order(5)
    void aRegionWithChildrenIsNotOfferedItsChildAsParentNorDeleted() throws Exception {
        run("click 80 69");
        scrollPanel(0);
        // The same spot opens the parent list for the render check and closes it again afterwards.
        run("click 500 228");
        List<String> frame = run("render");
        assertTrue(frame.contains("[draw] (None)"), frame.toString());
        assertFalse(frame.contains("[draw] Hobbiton"), "its child is not offered as its parent");
        run("click 500 228");

        List<String> refused = runUntil("click 580 340", "[chat]");
        assertTrue(refused.contains("[chat] Failed to delete region: shire"), refused.toString());
        assertTrue(run("render").contains("[draw] Failed to delete region: shire"), "the map's red banner");
        assertEquals(1, count("SELECT COUNT(*) FROM regions WHERE id = ?", "shire"));
    }
}
