/*
 * Keeps an ordered list of map image layers for one directory, loaded from map-layers.json or,
 * when that file is absent, built from a single-layer legacy overlay file. Loading, server merges
 * and saving all share that one list. After layers are parsed or merged from the server, those
 * flagged for auto-calibration have their size and origin overwritten from tileset bounds. Saving
 * always writes map-layers.json, so once a save has run the legacy file is no longer read. Read
 * and write failures are logged to standard error rather than thrown.
 */
package mc.ardacraft.ardaregions.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import mc.ardacraft.ardaregions.client.config.TilesetBoundsCalculator;
import mc.ardacraft.ardaregions.data.ModDirectories;

import net.minecraft.server.MinecraftServer;

/**
 * Multi-layer map alignment. Saves to {@code map-layers.json} in the given directory.
 * Reads the legacy {@code map-overlay.json} if {@code map-layers.json} is missing.
 */
public final class MapLayersConfig {

    public static final String CONFIG_FILE_NAME = "map-layers.json";
    public static final String LEGACY_OVERLAY_FILE = "map-overlay.json";

    /**
     * Always the primary file path, even when the layers came from the legacy file. Its parent is
     * the directory the config was loaded from.
     */
    private final File configFile;
    private final Gson gson;
    private final List<MapImageLayer> layers = new ArrayList<>();

    private MapLayersConfig(File configFile) {
        this.configFile = configFile;
        // Writes whole numbers as integers, so 3.0 becomes 3, and writes other values as strings
        // with at most ten fraction digits.
        JsonSerializer<Double> doubleSerializer = (src, typeOfSrc, context) -> {
            if (src % 1.0 == 0.0) {
                return new JsonPrimitive(src.longValue());
            }
            DecimalFormat df = new DecimalFormat("#.##########");
            df.setMaximumFractionDigits(10);
            df.setMinimumFractionDigits(0);
            return new JsonPrimitive(df.format(src));
        };
        this.gson = new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(Double.class, doubleSerializer)
                .registerTypeAdapter(double.class, doubleSerializer)
                .create();
    }

    public static MapLayersConfig loadClient() {
        File dir = ModDirectories.getClientConfigDir();
        return loadFromDirectory(dir);
    }

    public static MapLayersConfig loadForServer(MinecraftServer server) {
        File dir = ModDirectories.getServerConfigDir(server);
        return loadFromDirectory(dir);
    }

    public static MapLayersConfig loadFromDirectory(File configDir) {
        File primary = new File(configDir, CONFIG_FILE_NAME);
        MapLayersConfig cfg = new MapLayersConfig(primary);
        cfg.loadFromFile(configDir);
        return cfg;
    }

    /** True if any found layer has a readable image under {@code configDir}. */
    public static boolean hasUsableImageLayer(File configDir) {
        // Parses the files again, including any auto-calibration, and does not save the result.
        MapLayersConfig c = loadFromDirectory(configDir);
        for (MapImageLayer layer : c.getLayers()) {
            if (layer.hasResolvableImage(configDir)) {
                return true;
            }
        }
        return false;
    }

    private void loadFromFile(File configDir) {
        layers.clear();
        File primary = new File(configDir, CONFIG_FILE_NAME);
        File legacy = new File(configDir, LEGACY_OVERLAY_FILE);
        try {
            // The primary file wins whenever it exists and the legacy file is only a fallback.
            // With neither file present, the list stays empty.
            if (primary.exists()) {
                parseLayersFile(primary, configDir);
                return;
            }
            if (!legacy.exists()) {
                return;
            }
            parseLegacyOverlay(legacy, configDir);
        } catch (Exception e) {
            System.err.println("[ArdaRegions] Failed to load map layers: " + e.getMessage());
        }
    }

    private void parseLayersFile(File file, File configDir) throws IOException {
        try (FileReader reader = new FileReader(file)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // A root without a layers array yields no layers rather than an error.
            if (!root.has("layers") || !root.get("layers").isJsonArray()) {
                return;
            }
            JsonArray arr = root.getAsJsonArray("layers");
            for (JsonElement el : arr) {
                // Non-object entries such as numbers or nulls are skipped silently.
                if (!el.isJsonObject()) {
                    continue;
                }
                layers.add(layerFromJson(el.getAsJsonObject()));
            }
        }
        // Calibration runs over the full list after the reader is closed. replaceLayer only calls
        // set, which does not change the list's structure, so this loop raises no
        // ConcurrentModificationException.
        for (MapImageLayer layer : layers) {
            applyAutoCalibrateIfNeeded(layer, configDir);
        }
    }

    private void parseLegacyOverlay(File file, File configDir) throws IOException {
        try (FileReader reader = new FileReader(file)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            String imagePath = json.has("imagePath") ? json.get("imagePath").getAsString() : "";
            // Missing fields get defaults. The legacy file describes exactly one layer, stored
            // under the fixed id default and the name Map.
            int worldSize = json.has("worldSize") ? json.get("worldSize").getAsInt() : 53887;
            double worldX = json.has("worldX") ? json.get("worldX").getAsDouble() : 0.0;
            double worldZ = json.has("worldZ") ? json.get("worldZ").getAsDouble() : 0.0;
            if (json.has("worldRightX")) {
                double worldRightX = json.get("worldRightX").getAsDouble();
                // A right edge, when present, overrides worldSize: worldX -100 with worldRightX
                // 900.4 gives round(1000.4) = 1000.
                worldSize = (int) Math.round(worldRightX - worldX);
            }
            boolean auto = json.has("autoCalibrateBounds") && json.get("autoCalibrateBounds").getAsBoolean();
            layers.add(new MapImageLayer("default", "Map", imagePath, worldSize, worldX, worldZ, auto));
        }
        for (MapImageLayer layer : layers) {
            applyAutoCalibrateIfNeeded(layer, configDir);
        }
    }

    private static MapImageLayer layerFromJson(JsonObject json) {
        // Each absent field falls back to a default. A missing id gets a new random UUID, so
        // loading the same file twice gives that layer different ids until a save writes one back.
        String id = json.has("id") ? json.get("id").getAsString() : UUID.randomUUID().toString();
        String name = json.has("name") ? json.get("name").getAsString() : "Layer";
        String imagePath = json.has("imagePath") ? json.get("imagePath").getAsString() : "";
        int worldSize = json.has("worldSize") ? json.get("worldSize").getAsInt() : 53887;
        double worldX = json.has("worldX") ? json.get("worldX").getAsDouble() : 0.0;
        double worldZ = json.has("worldZ") ? json.get("worldZ").getAsDouble() : 0.0;
        if (json.has("worldRightX")) {
            double worldRightX = json.get("worldRightX").getAsDouble();
            worldSize = (int) Math.round(worldRightX - worldX);
        }
        boolean auto = json.has("autoCalibrateBounds") && json.get("autoCalibrateBounds").getAsBoolean();
        return new MapImageLayer(id, name, imagePath, worldSize, worldX, worldZ, auto);
    }

    private void applyAutoCalibrateIfNeeded(MapImageLayer layer, File configDir) {
        if (!layer.isAutoCalibrateBounds()) {
            return;
        }
        // Try common tileset locations under the working directory
        File[] possibleTileDirs = {
            new File(System.getProperty("user.dir"), "ardaregions/tiles"),
            new File(System.getProperty("user.dir"), "run-client1/ardaregions/tiles"),
            new File(System.getProperty("user.dir"), "run-server/ardaregions/tiles")
        };
        // Candidate tile directories under the process working directory are tried in order, and
        // the first that yields four bounds wins. If none does, the layer keeps its stored values.
        for (File tilesDir : possibleTileDirs) {
            if (tilesDir.exists() && tilesDir.isDirectory()) {
                double[] bounds = TilesetBoundsCalculator.calculateBounds(tilesDir);
                if (bounds != null && bounds.length == 4) {
                    // worldX = bounds[0], worldZ = bounds[2] and worldSize = round(bounds[1] -
                    // bounds[0]). For example, {-500, 1500, -300, 1700} gives x -500, z -300 and
                    // size 2000, and bounds[3] is not used. Id, name and image path are kept.
                    replaceLayer(layer.getId(), new MapImageLayer(
                            layer.getId(),
                            layer.getName(),
                            layer.getImagePath(),
                            (int) Math.round(bounds[1] - bounds[0]),
                            bounds[0],
                            bounds[2],
                            true));
                    return;
                }
            }
        }
    }

    private void replaceLayer(String id, MapImageLayer updated) {
        // Matches by id and replaces only the first match, so when two layers share an id only the
        // earlier one ever receives calibrated values.
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(id)) {
                layers.set(i, updated);
                return;
            }
        }
    }

    public void setLayers(List<MapImageLayer> newLayers) {
        layers.clear();
        // Copies the elements into the owned list, so later changes to the caller's list do not
        // reach this config. Passing null clears all layers.
        if (newLayers != null) {
            layers.addAll(newLayers);
        }
    }

    public List<MapImageLayer> getLayers() {
        // A read-only view, not a copy, so it reflects later setLayers calls and calibration.
        return Collections.unmodifiableList(layers);
    }

    /** Replaces all layers from the server, then runs auto-calibrate for layers that request it. Saves the config file. */
    public void mergeFromServer(List<MapImageLayer> serverLayers, File configDir) {
        // Calibration uses this machine's tile directories after the replace, so the saved file
        // can differ from what the server sent.
        setLayers(serverLayers);
        for (MapImageLayer layer : layers) {
            applyAutoCalibrateIfNeeded(layer, configDir);
        }
        save();
    }

    public void save() {
        try {
            configFile.getParentFile().mkdirs();
            JsonObject root = new JsonObject();
            JsonArray arr = new JsonArray();
            for (MapImageLayer layer : layers) {
                JsonObject o = new JsonObject();
                o.addProperty("id", layer.getId());
                o.addProperty("name", layer.getName());
                // An empty image path is left out. layerFromJson reads an absent path back as
                // empty, so the round trip is unchanged.
                if (layer.getImagePath() != null && !layer.getImagePath().isEmpty()) {
                    o.addProperty("imagePath", layer.getImagePath());
                }
                o.addProperty("worldSize", layer.getWorldSize());
                o.addProperty("worldX", layer.getWorldX());
                o.addProperty("worldZ", layer.getWorldZ());
                o.addProperty("autoCalibrateBounds", layer.isAutoCalibrateBounds());
                arr.add(o);
            }
            root.add("layers", arr);
            try (FileWriter writer = new FileWriter(configFile)) {
                gson.toJson(root, writer);
            }
        } catch (IOException e) {
            System.err.println("[ArdaRegions] Failed to save map layers: " + e.getMessage());
        }
    }

    /** Layer at index or null. */
    public MapImageLayer getLayer(int index) {
        // Out-of-range indexes, including negative ones, return null instead of throwing.
        if (index >= 0 && index < layers.size()) {
            return layers.get(index);
        }
        return null;
    }

    public File getConfigDirectory() {
        return configFile.getParentFile();
    }
}
