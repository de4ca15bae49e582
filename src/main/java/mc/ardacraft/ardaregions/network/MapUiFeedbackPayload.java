/*
 * Carries a success flag, an action kind and a message string. write takes raw values rather than
 * an instance, and the constructor is private, so the only way to obtain an instance is through
 * read.
 */
package mc.ardacraft.ardaregions.network;

import net.minecraft.class_2540;

/**
 * Server to client: human-readable outcome for map editor UI.
 * Unknown action ordinals are read as {@link Action#REGION_MUTATION}.
 */
public final class MapUiFeedbackPayload {

    public enum Action {
        CREATE_DATABASE,
        DELETE_DATABASE,
        EDITOR_VIEW_CONTEXT,
        REGION_MUTATION,
        SERVER_DIAGNOSTIC
    }

    private final boolean success;
    private final Action action;
    private final String message;

    public static void write(class_2540 buf, boolean success, Action action, String plainMessage) {
        buf.writeBoolean(success);
        // The action travels as its ordinal, so reordering or inserting constants in Action
        // changes what already-sent numbers mean on the receiving side.
        buf.method_10804(action.ordinal());
        // A null message is sent as an empty string.
        buf.method_10814(plainMessage != null ? plainMessage : "");
    }

    public static MapUiFeedbackPayload read(class_2540 buf) {
        boolean success = buf.readBoolean();
        int ord = buf.method_10816();
        Action[] values = Action.values();
        // Out-of-range ordinals fall back rather than throwing; with the five constants here,
        // ordinal 7 or -1 decodes as REGION_MUTATION.
        Action action = ord >= 0 && ord < values.length ? values[ord] : Action.REGION_MUTATION;
        String msg = buf.method_19772();
        return new MapUiFeedbackPayload(success, action, msg);
    }

    private MapUiFeedbackPayload(boolean success, Action action, String message) {
        this.success = success;
        this.action = action;
        this.message = message;
    }

    public boolean success() {
        return success;
    }

    public Action action() {
        return action;
    }

    public String message() {
        return message;
    }
}
