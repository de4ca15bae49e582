package mc.ardacraft.ardaregions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.util.TileCoord;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Navigation on the map screen (map area x 140..408, y 0..360, centre 274 180, around the player at 0 0):
 * the wheel zooms about the cursor, a middle drag pans, the cursor's world X/Z are shown.
 */
class MapNavigationTest extends HostTestSupport {

    @BeforeAll
    static void start() throws Exception {
        clearGameDirectory();
        writeBlueMapTile("1/x0/z0.png", blankTile());
        startHost();
        runUntil("server /ardaregions processbluemaptiles", "Tile processing complete");
        runUntil("/ardaregions panel", "[screen] RegionMapScreen");
    }

    @Test
    void wheelZoomsAboutTheCursorAndMiddleDragPans() {
        run("scroll 274 180 120"); // fully in: zoom level 1, 2.56 px a block
        run("render");
        TileCoord tile = new TileCoord(0, 0, 1);
        tickUntil(() -> ArdaRegionsClient.getGlobalTileCache().isLoading(tile) || ArdaRegionsClient.getGlobalTileCache().hasTile(tile));
        run("press 274 180 2");
        run("drag 274 180 2 -64 -64"); // the centre moves to 25 25
        run("release 210 116 2");
        onEvenTick("scroll 338 244 -10"); // the cursor at 50 50; out to 1.83 px a block about it
        assertTrue(run("render").contains("[draw] X: 50.0, Z: 50.0"));
        onEvenTick("click 274 180 2");
        assertTrue(run("render").contains("[draw] X: 15.0, Z: 15.0"));
    }
}
