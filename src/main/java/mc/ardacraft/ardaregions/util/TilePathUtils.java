package mc.ardacraft.ardaregions.util;

import java.nio.file.Paths;

/**
 * Paths of the BlueMap tiles that the tile processor reads.
 */
public final class TilePathUtils {

    private TilePathUtils() {
    }

    /**
     * Root of the BlueMap tiles ({@code <root>/<zoom>/x<X>/z<Z>.png}) under the working directory.
     */
    public static String getDefaultBluemapPath() {
        return Paths.get(System.getProperty("user.dir"), "bluemap", "web", "maps", "arda", "tiles").toString();
    }
}
