// Stand-in for Fabric Loader (not the real library): reads every fabric.mod.json on the class path
// and creates the entrypoint objects they name.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final List<JsonObject> mods = new ArrayList<>();

    private FabricLoaderImpl() {
        try {
            Enumeration<URL> files = FabricLoaderImpl.class.getClassLoader().getResources("fabric.mod.json");
            for (URL url : Collections.list(files)) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read fabric.mod.json files", e);
        }
    }

    @Override
    public Path getConfigDir() {
        return Paths.get("config").toAbsolutePath();
    }

    /**
     * Creates fresh entrypoint objects on every call, where Fabric Loader creates each entrypoint
     * once and hands back the same object.
     */
    @Override
    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> result = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) {
                continue;
            }
            String id = mod.get("id").getAsString();
            ModContainer provider = () -> () -> id;
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                // Only a class name with a no-argument constructor works here, where Fabric
                // Loader's default adapter also accepts Class::field and Class::method references.
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                T instance = create(className, type);
                result.add(new EntrypointContainer<>() {
                    @Override
                    public T getEntrypoint() {
                        return instance;
                    }

                    @Override
                    public ModContainer getProvider() {
                        return provider;
                    }
                });
            }
        }
        return result;
    }

    /** Every entrypoint object of the key, created anew, as the host calls them. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (EntrypointContainer<T> container : getEntrypointContainers(key, type)) {
            result.add(container.getEntrypoint());
        }
        return result;
    }

    private static <T> T create(String className, Class<T> type) {
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + className, e);
        }
    }
}
