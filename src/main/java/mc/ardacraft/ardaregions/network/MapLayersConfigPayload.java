/*
 * Serializes the map image layer list as a count followed by seven fields per layer, and builds
 * new MapImageLayer objects from those fields on read.
 */
package mc.ardacraft.ardaregions.network;

import java.util.ArrayList;
import java.util.List;

import mc.ardacraft.ardaregions.config.MapImageLayer;

import net.minecraft.class_2540;

/**
 * Server → client: current map image layer list.
 */
public final class MapLayersConfigPayload {

    private MapLayersConfigPayload() {}

    public static void write(class_2540 buf, List<MapImageLayer> layers) {
        buf.method_10804(layers.size());
        for (MapImageLayer layer : layers) {
            buf.method_10814(layer.getId());
            buf.method_10814(layer.getName());
            // A null image path is sent as "", so the receiver sees an empty path, never null.
            buf.method_10814(layer.getImagePath() != null ? layer.getImagePath() : "");
            buf.writeInt(layer.getWorldSize());
            buf.writeDouble(layer.getWorldX());
            buf.writeDouble(layer.getWorldZ());
            buf.writeBoolean(layer.isAutoCalibrateBounds());
        }
    }

    public static List<MapImageLayer> read(class_2540 buf) {
        int n = buf.method_10816();
        List<MapImageLayer> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Fields must be read in write's order: id, name, path, size as an int, x and z as
            // doubles, then the auto-calibrate flag.
            String id = buf.method_19772();
            String name = buf.method_19772();
            String path = buf.method_19772();
            int worldSize = buf.readInt();
            double wx = buf.readDouble();
            double wz = buf.readDouble();
            boolean auto = buf.readBoolean();
            list.add(new MapImageLayer(id, name, path, worldSize, wx, wz, auto));
        }
        return list;
    }
}
