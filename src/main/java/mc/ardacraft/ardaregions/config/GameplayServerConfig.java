/*
 * Holds server gameplay settings that Gson reads from and writes to a JSON file in the server
 * config directory, matching the private field by name. load creates the file with defaults when
 * it is absent, and returns a fresh default instance whenever reading or parsing fails, so callers
 * always get a non-null config.
 */
package mc.ardacraft.ardaregions.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import mc.ardacraft.ardaregions.data.DatabaseManager;
import mc.ardacraft.ardaregions.data.ModDirectories;

import net.minecraft.server.MinecraftServer;

/**
 * Gameplay settings stored as {@code gameplay.json} in the server config directory.
 */
public final class GameplayServerConfig {

    public static final String FILE_NAME = "gameplay.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Discovery database base name; defaults to {@code ardaregions}. */
    private String discoveryDatabaseBase = "ardaregions";

    public String getDiscoveryDatabaseBase() {
        // The field can be null when the JSON holds an explicit null, so the default name is put
        // in before sanitizing. Sanitizing runs on every read, and the stored value stays as it
        // was written.
        return DatabaseManager.sanitizeRegionBaseName(discoveryDatabaseBase != null ? discoveryDatabaseBase : "ardaregions");
    }

    public void setDiscoveryDatabaseBase(String discoveryDatabaseBase) {
        this.discoveryDatabaseBase = discoveryDatabaseBase;
    }

    public static GameplayServerConfig load(MinecraftServer server) {
        File dir = ModDirectories.getServerConfigDir(server);
        File file = new File(dir, FILE_NAME);
        if (!file.exists()) {
            GameplayServerConfig def = new GameplayServerConfig();
            try {
                // A missing file is written once with defaults. If that write fails, the defaults
                // are still returned and the next load tries the write again.
                save(file, def);
            } catch (IOException e) {
                System.err.println("[ArdaRegions] Failed to write default gameplay config: " + e.getMessage());
            }
            return def;
        }
        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            GameplayServerConfig cfg = GSON.fromJson(reader, GameplayServerConfig.class);
            // Gson returns null for an empty file, and that null would otherwise reach callers.
            return cfg != null ? cfg : new GameplayServerConfig();
        } catch (IOException | JsonParseException e) {
            System.err.println("[ArdaRegions] Failed to read " + file + ": " + e.getMessage());
            return new GameplayServerConfig();
        }
    }

    public static void save(File file, GameplayServerConfig config) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(config, writer);
        }
    }
}
