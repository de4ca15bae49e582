/*
 * Writes one solid-coloured BlueMap tile, has the server process it, then checks that a map opened
 * afterwards offers the BlueMap layer and that the tile cache turns the processed tile into a
 * texture with the same colour.
 */
package mc.ardacraft.ardaregions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import host.Host;
import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.cache.ClientTileCache;
import mc.ardacraft.ardaregions.util.TileCoord;
import net.minecraft.class_1043;

import org.junit.jupiter.api.Test;

/** BlueMap tiles processed by the server command reach the map as textures. */
class MapTilesTest extends HostTestSupport {

    @Test
    void processedTilesReachTheMapsBlueMapLayerAsTextures() throws Exception {
        clearGameDirectory();
        // Fills the whole tile, height half included, with 200,50,40 so any pixel that is read
        // back has that colour.
        BufferedImage tile = blankTile();
        Graphics2D g = tile.createGraphics();
        g.setColor(new Color(200, 50, 40));
        g.fillRect(0, 0, 501, 1002);
        g.dispose();
        writeBlueMapTile("3/x0/z0.png", tile);
        startHost();

        // The map opened before processing has no BlueMap; reopened at once after it, it must have.
        runUntil("/ardaregions panel", "[screen]");
        assertTrue(run("render").contains("[draw] Layer: None"));
        run("key 256");
        runUntil("server /ardaregions processbluemaptiles", "Tile processing complete");
        runUntil("/ardaregions panel", "[screen]");
        assertTrue(run("render").contains("[draw] Layer: BlueMap"));

        ClientTileCache cache = ArdaRegionsClient.getGlobalTileCache();
        // Zoom 3, tile 0,0, the same tile as the file that was written.
        TileCoord coord = new TileCoord(0, 0, 3);
        // Tiles load over several frames, so the test renders up to 100 frames until the cache has
        // a texture.
        for (int i = 0; i < 100 && cache.getTexture(coord) == null; i++) {
            run("render");
        }
        class_1043 texture = (class_1043) Host.client().method_1531().method_4619(cache.getTexture(coord));
        // The texture stores the pixel with red in the lowest byte, so 200,50,40 reads back as
        // 0xFF2832C8.
        assertEquals(0xFF2832C8, texture.method_4525().method_4315(10, 10));
    }
}
