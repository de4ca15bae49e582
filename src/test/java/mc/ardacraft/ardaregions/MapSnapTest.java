package mc.ardacraft.ardaregions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.data.DatabaseManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Snapping on the map screen: clicks near other regions' borders snap, through the popup when two are near. */
class MapSnapTest extends HostTestSupport {

    @BeforeAll
    static void start() throws Exception {
        clearGameDirectory();
        seedParentAndChild();
        // Nine squares sharing the corner -100,-100: a popup of five rows, four shown at a time
        try (Connection conn = DatabaseManager.openH2Connection(DB_DIR.toAbsolutePath().toFile(), "ardaregions")) {
            for (int k = 1; k <= 9; k++) {
                insertRegion(conn, "ring" + k, "Ring " + k, null, -200 - 10 * k, -100);
            }
        }
        startHost();
        tickUntil(() -> ArdaRegionsClient.getRegionManager().getRegionsMap().size() == 11);
    }

    /** Opens the map, zooms about its centre (world 0,0) to 0.3072 px a block and starts a named region's polygon. */
    private static void addPolygonToNewRegion(String name) throws Exception {
        runUntil("/ardaregions panel", "[screen] RegionMapScreen");
        run("scroll 274 180 70");
        run("click 500 20"); // Create New Region
        run("render");
        run("click 500 128"); // Name
        run("type " + name);
        run("scroll 500 200 -10"); // the details panel down to Add Polygon
        run("render");
        run("click 500 256"); // Add Polygon
    }

    @Test
    void clicksNearBordersSnapAndThePopupPicksTheRegion() throws Exception {
        addPolygonToNewRegion("Bree");
        run("click 243 149"); // world -100.9,-100.9: near the nine rings' corner
        run("scroll 274 180 -1"); // the popup's first row scrolls under its title
        run("click 200 126"); // on the title, over the first row's hidden button: nothing is picked
        assertTrue(printed(run("render"), "[draw] Select Region to Snap To"));
        run("click 274 60"); // outside the popup: cancelled
        run("click 306 212"); // world 104.2,104.2: snaps onto the Shire's corner 100,100
        run("click 320 180"); // world 149.7,0: near no border
        run("click 277 192"); // world 9.8,39.1: near the Shire's edge x=0 and Hobbiton's edge x=20
        List<String> frame = run("render");
        assertEquals(List.of("[draw] Select Region to Snap To", "[draw] The Shire", "[draw] Hobbiton"),
                frame.subList(frame.size() - 3, frame.size()));
        run("click 344 190"); // Hobbiton
        run("click 300 300 1"); // right click finishes the polygon
        run("click 450 340"); // Save
        tickUntil(() -> ArdaRegionsClient.getRegionManager().getAllRegions().stream().anyMatch(r -> "Bree".equals(r.getName())));
        assertEquals(1, count("SELECT COUNT(*) FROM polygons p JOIN regions r ON r.id = p.region_id "
                + "WHERE r.name = 'Bree' AND p.polygon_data LIKE ?", "%{\"x\":100.0,\"z\":100.0},{\"x\":20.0,\"z\":39.0625}%"));
    }

    @Test
    void twoSnapsOnOnePolygonTraceTheShorterWayRoundItsBorder() throws Exception {
        addPolygonToNewRegion("Archet");
        run("click 305 196"); // world 100.9,52.1: snaps onto the Shire's edge x=100
        run("click 275 182"); // world 3.3,6.5: onto its edge x=0; back by 100,0 and 0,0 is shorter than on by 100,100
        run("click 300 300 1");
        run("click 450 340"); // Save
        tickUntil(() -> ArdaRegionsClient.getRegionManager().getAllRegions().stream().anyMatch(r -> "Archet".equals(r.getName())));
        assertEquals(1, count("SELECT COUNT(*) FROM polygons p JOIN regions r ON r.id = p.region_id "
                + "WHERE r.name = 'Archet' AND p.polygon_data LIKE ?", "%{\"x\":100.0,\"z\":0.0},{\"x\":0.0,\"z\":0.0}%"));
    }
}
