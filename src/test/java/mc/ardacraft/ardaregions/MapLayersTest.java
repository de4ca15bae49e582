/*
 * Writes a server map-layer config, an older client config and a layer image, then starts the
 * host. It checks that the client's config is replaced by the server's layers, that the image
 * becomes a texture, and that the map opens fitted to the layer and zooms about the cursor.
 */
package mc.ardacraft.ardaregions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import host.Host;
import net.minecraft.class_1043;
import net.minecraft.class_2960;

import org.junit.jupiter.api.Test;

/** The server's map layers reach the client's config, and the map draws the image layer. */
class MapLayersTest extends HostTestSupport {

    @Test
    void serverLayersAreMergedIntoTheClientConfigAndTheImageLayerIsDrawn() throws Exception {
        clearGameDirectory();
        Path serverDir = Paths.get("saves", "world", "serverconfig", "arda-regions");
        Files.createDirectories(serverDir);
        // The server's only layer: a 2000-block image whose corner is at -1000,-500.
        Files.writeString(serverDir.resolve("map-layers.json"), "{\"layers\":[{\"id\":\"me\",\"name\":\"Middle-earth\","
                + "\"imagePath\":\"middle-earth.png\",\"worldSize\":2000,\"worldX\":-1000,\"worldZ\":-500}]}");
        Path clientDir = Paths.get("config", "arda-regions");
        Files.createDirectories(clientDir);
        // An older client config whose layer must be gone once the server's layers arrive.
        Files.writeString(clientDir.resolve("map-layers.json"), "{\"layers\":[{\"id\":\"old\",\"name\":\"Old map\"}]}");
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xFF0A781E);
        ImageIO.write(image, "png", clientDir.resolve("middle-earth.png").toFile());
        startHost();

        // A few ticks let the server's layers reach the client and be written to its config.
        run("tick 5");
        String clientConfig = Files.readString(clientDir.resolve("map-layers.json"));
        assertTrue(clientConfig.contains("\"imagePath\": \"middle-earth.png\""), clientConfig);
        assertFalse(clientConfig.contains("Old map"));
        runUntil("/ardaregions panel", "[screen]");
        assertTrue(printed(run("render"), "[draw] Layer: Middle"));
        // The first layer's image is registered under the id map_layer_0.
        class_1043 texture = (class_1043) Host.client().method_1531().method_4619(new class_2960("ardaregions", "map_layer_0"));
        // The pixel written as 0xFF0A781E reads back with its 0x0A and 0x1E bytes swapped.
        assertEquals(0xFF1E780A, texture.method_4525().method_4315(0, 0));

        // The map opened fitted to the layer (0.12288 px a block about 0,0); the wheel zooms about the cursor from there
        onEvenTick("click 340 180 2");
        // Cursor 340 is 66 px right of the map centre 274, and 66 / 0.12288 gives 537.1 blocks.
        assertTrue(run("render").contains("[draw] X: 537.1, Z: 0.0"));
        run("scroll 340 180 2");
        onEvenTick("click 274 180 2");
        onEvenTick("click 340 180 2");
        // The same world X under cursor 340 after the zoom shows that the scroll kept the point
        // under the cursor fixed.
        assertTrue(run("render").contains("[draw] X: 537.1, Z: 0.0"));
    }
}
