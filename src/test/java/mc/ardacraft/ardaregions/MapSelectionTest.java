package mc.ardacraft.ardaregions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Selection on the map screen: list rows from y 59, 20 high, with the arrow at x 8..20; the search field
 * at x 4..130, y 25..45; the map area x 140..408, y 0..360.
 */
class MapSelectionTest extends HostTestSupport {

    @BeforeAll
    static void start() throws Exception {
        startWithParentAndChild();
        run("tp 0 64 -500"); // outside the regions, so the HUD draws none of their names
        runUntil("/ardaregions panel", "[screen] RegionMapScreen");
    }

    @Test
    void rowsAndPolygonsSelectTheArrowExpandsAndTheSearchFilters() {
        List<String> frame = run("render");
        assertTrue(frame.contains("[draw] The Shire"));
        assertFalse(frame.contains("[draw] └ Hobbiton"));
        run("click 12 69");
        assertTrue(run("render").contains("[draw] └ Hobbiton"));
        run("click 60 69"); // The Shire's row: selected, the map centred on it (50 50)
        assertTrue(run("render").contains("[draw] shire"));
        run("scroll 274 180 120"); // fully in about the centre: 2.56 px a block
        run("click 248 154"); // 39.8 39.8, inside Hobbiton
        assertTrue(run("render").contains("[draw] Hobbiton"));
        run("click 50 35");
        run("type the");
        frame = run("render");
        assertTrue(frame.contains("[draw] The Shire"));
        assertFalse(frame.contains("[draw] └ Hobbiton"));
        run("type zzz");
        assertFalse(run("render").contains("[draw] The Shire"));
    }
}
