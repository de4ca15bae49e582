/*
 * Sends the database key and the world being viewed as two strings in that order, writing null as
 * an empty string.
 */
package mc.ardacraft.ardaregions.network;

import net.minecraft.class_2540;

/** Editor view context: the database key and world being viewed */
public record UpdateEditorViewContextPayload(String viewDatabaseKey, String viewWorld) {
    public static void write(class_2540 buf, UpdateEditorViewContextPayload payload) {
        buf.method_10814(payload.viewDatabaseKey != null ? payload.viewDatabaseKey : "");
        buf.method_10814(payload.viewWorld != null ? payload.viewWorld : "");
    }

    public static UpdateEditorViewContextPayload read(class_2540 buf) {
        // Java evaluates arguments left to right, so the first string read becomes
        // viewDatabaseKey, matching the order in write.
        return new UpdateEditorViewContextPayload(buf.method_19772(), buf.method_19772());
    }
}
