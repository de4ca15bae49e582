/*
 * Each time a region is discovered, this hook calls every region, exploration and
 * map-editor-context API query for that player and region. It packs the query inputs and every
 * response into one JSON object and appends it as a single line to a log file. The discovered
 * region's first polygon supplies the world, height and point for the location-based queries. If
 * any step throws, a smaller error record is appended instead, with the exception's simple class
 * name and message. The Gson instance and the log path are the only state shared between runs.
 */
package mc.ardacraft.ardaregions.debug;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import mc.ardacraft.ardaregions.api.ArdaRegionsAPI;
import mc.ardacraft.ardaregions.api.IMapEditorContextAPI;
import mc.ardacraft.ardaregions.api.IPlayerExplorationAPI;
import mc.ardacraft.ardaregions.api.IRegionAPI;
import mc.ardacraft.ardaregions.api.data.ApiPoint2D;
import mc.ardacraft.ardaregions.api.data.ApiPolygon;
import mc.ardacraft.ardaregions.api.data.ApiRegion;
import mc.ardacraft.ardaregions.api.event.RegionDiscoveredEvent;

/**
 * Smoke test hook that runs after region discovery and logs a sample
 * payload from all major discovery-related API endpoints.
 */
public final class DiscoveryApiEndpointSmokeTestHook {
    /**
     * serializeNulls keeps null members in the written line, so an absent getRegion or
     * getParentRegion result still appears as a key with a JSON null value instead of being
     * dropped.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    /**
     * A relative path, so it resolves against the process working directory, and the file grows
     * across runs because it is only appended to.
     */
    private static final String LOG_PATH = "debug-api-smoke.log";

    private DiscoveryApiEndpointSmokeTestHook() {
    }

    /**
     * No log lines are written until this is called, because the hook's only entry point is this
     * listener on the discovery event.
     */
    public static void register() {
        RegionDiscoveredEvent.EVENT.register((playerId, regionId) -> exerciseEndpoints(playerId, regionId));
    }

    private static void exerciseEndpoints(UUID playerId, String regionId) {
        try {
            ArdaRegionsAPI api = ArdaRegionsAPI.getInstance();
            IRegionAPI regionApi = api.getRegionAPI();
            IPlayerExplorationAPI explorationApi = api.getExplorationAPI();
            IMapEditorContextAPI mapEditorContextApi = api.getMapEditorContextAPI();

            // The region is fetched first because its first polygon decides the world, Y and X/Z
            // used by the later world and point queries.
            Optional<ApiRegion> discoveredRegion = regionApi.getRegion(regionId);
            Collection<ApiRegion> allRegions = regionApi.getAllRegions();

            // These defaults apply when the region is missing or has no polygons: the overworld at
            // Y 64 and X/Z 0.0.
            String worldForQuery = "minecraft:overworld";
            int yForQuery = 64;
            double xForQuery = 0.0;
            double zForQuery = 0.0;

            // Only the first polygon and its first vertex are used. For example, a first polygon
            // in "minecraft:the_nether" with minY 30 and a first vertex at (100, -40) gives world
            // the_nether, Y 30, X 100.0 and Z -40.0.
            if (discoveredRegion.isPresent() && !discoveredRegion.get().getPolygons().isEmpty()) {
                ApiPolygon firstPolygon = discoveredRegion.get().getPolygons().get(0);
                worldForQuery = firstPolygon.getWorld();
                yForQuery = firstPolygon.getMinY();
                if (!firstPolygon.getVertices().isEmpty()) {
                    ApiPoint2D v = firstPolygon.getVertices().get(0);
                    xForQuery = v.getX();
                    zForQuery = v.getZ();
                }
            }

            Collection<ApiRegion> regionsByWorld = regionApi.getRegionsByWorld(worldForQuery);
            Collection<ApiRegion> childRegions = regionApi.getChildRegions(regionId);
            Optional<ApiRegion> parentRegion = regionApi.getParentRegion(regionId);
            boolean regionExists = regionApi.regionExists(regionId);
            // Arguments are passed in the order X, Z, Y, world, which differs from the request
            // object's order.
            boolean pointInRegion = regionApi.isPointInRegion(regionId, xForQuery, zForQuery, yForQuery, worldForQuery);

            Set<String> discoveredIds = explorationApi.getDiscoveredRegions(playerId);
            boolean hasDiscovered = explorationApi.hasDiscovered(playerId, regionId);
            int discoveryCount = explorationApi.getDiscoveryCount(playerId);
            Collection<ApiRegion> discoveredRegionObjects = explorationApi.getDiscoveredRegionsAsObjects(playerId);

            String viewDatabaseKey = mapEditorContextApi.getViewDatabaseKey();
            String viewWorld = mapEditorContextApi.getViewWorld();

            JsonObject payload = new JsonObject();
            payload.addProperty("timestamp", System.currentTimeMillis());
            payload.addProperty("location", "DiscoveryApiEndpointSmokeTestHook.java:exerciseEndpoints");
            payload.addProperty("event", "api smoke run complete");
            payload.addProperty("playerId", playerId.toString());
            // A null region ID is written as an empty string, so the key is present in every line.
            payload.addProperty("regionId", regionId != null ? regionId : "");

            JsonObject request = new JsonObject();
            request.addProperty("queryWorld", worldForQuery);
            request.addProperty("queryX", xForQuery);
            request.addProperty("queryZ", zForQuery);
            request.addProperty("queryY", yForQuery);
            payload.add("request", request);

            JsonObject responses = new JsonObject();
            // An empty Optional becomes null here, which toJsonTree turns into a JSON null entry.
            responses.add("regionApi.getRegion", GSON.toJsonTree(discoveredRegion.orElse(null)));
            responses.add("regionApi.getAllRegions", GSON.toJsonTree(allRegions));
            responses.add("regionApi.getRegionsByWorld", GSON.toJsonTree(regionsByWorld));
            responses.add("regionApi.getChildRegions", GSON.toJsonTree(childRegions));
            responses.add("regionApi.getParentRegion", GSON.toJsonTree(parentRegion.orElse(null)));
            responses.addProperty("regionApi.regionExists", regionExists);
            responses.addProperty("regionApi.isPointInRegion", pointInRegion);
            responses.add("explorationApi.getDiscoveredRegions", GSON.toJsonTree(discoveredIds));
            responses.addProperty("explorationApi.hasDiscovered", hasDiscovered);
            responses.addProperty("explorationApi.getDiscoveryCount", discoveryCount);
            responses.add("explorationApi.getDiscoveredRegionsAsObjects", GSON.toJsonTree(discoveredRegionObjects));
            responses.addProperty("mapEditorContextApi.getViewDatabaseKey", viewDatabaseKey);
            responses.addProperty("mapEditorContextApi.getViewWorld", viewWorld);
            payload.add("responses", responses);

            appendLog(payload);
        } catch (Exception e) {
            JsonObject error = new JsonObject();
            error.addProperty("timestamp", System.currentTimeMillis());
            error.addProperty("location", "DiscoveryApiEndpointSmokeTestHook.java:exerciseEndpoints");
            error.addProperty("event", "api smoke run failed");
            error.addProperty("playerId", playerId != null ? playerId.toString() : "");
            error.addProperty("regionId", regionId != null ? regionId : "");
            error.addProperty("errorType", e.getClass().getSimpleName());
            error.addProperty("errorMessage", e.getMessage() != null ? e.getMessage() : "");
            appendLog(error);
        }
    }

    private static void appendLog(JsonObject payload) {
        // Each record ends with the platform line separator, so the file holds one JSON object per
        // line.
        String line = GSON.toJson(payload) + System.lineSeparator();
        // The true flag opens the file in append mode, and UTF-8 is set explicitly instead of the
        // platform default; any failure to open or write is dropped.
        try (FileWriter writer = new FileWriter(LOG_PATH, StandardCharsets.UTF_8, true)) {
            writer.write(line);
        } catch (IOException ignored) {
            // Best-effort debug logging.
        }
    }
}
