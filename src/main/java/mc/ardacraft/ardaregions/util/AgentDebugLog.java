/*
 * Appends one JSON object per call as a single line to a fixed file in the working directory. Each
 * object carries a constant session id, the caller's run, hypothesis, location, message and data,
 * and a millisecond timestamp. The file is opened and closed on every call, and IOException is
 * swallowed, so file errors never reach the caller.
 */
package mc.ardacraft.ardaregions.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * NDJSON debug log. One JSON object per line, appended to {@value #LOG_PATH}
 * relative to the working directory.
 */
public final class AgentDebugLog {
    private static final Gson GSON = new Gson();
    private static final String LOG_PATH = "debug-aed56d.log";
    private static final String SESSION_ID = "aed56d";

    private AgentDebugLog() {
    }

    public static void log(String runId, String hypothesisId, String location, String message, JsonObject data) {
        JsonObject payload = new JsonObject();
        payload.addProperty("sessionId", SESSION_ID);
        payload.addProperty("runId", runId);
        payload.addProperty("hypothesisId", hypothesisId);
        payload.addProperty("location", location);
        payload.addProperty("message", message);
        // Null data becomes an empty object, so every line has a "data" key.
        payload.add("data", data != null ? data : new JsonObject());
        payload.addProperty("timestamp", System.currentTimeMillis());
        String line = GSON.toJson(payload) + System.lineSeparator();
        // The true flag opens the file in append mode, so earlier lines are kept; UTF-8 is fixed
        // rather than using the platform default.
        try (FileWriter writer = new FileWriter(LOG_PATH, StandardCharsets.UTF_8, true)) {
            writer.write(line);
        } catch (IOException ignored) {
        }
    }
}
