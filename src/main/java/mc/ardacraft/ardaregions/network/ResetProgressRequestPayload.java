/*
 * Wraps an optional player name for a reset request and writes it behind a presence flag, so a
 * null target is read back as null rather than as an empty string.
 */
package mc.ardacraft.ardaregions.network;

import net.minecraft.class_2540;

/**
 * Request to reset exploration progress.
 * targetPlayer may be null.
 */
public record ResetProgressRequestPayload(String targetPlayer) {
    /**
     * The no-argument form means no target player.
     */
    public ResetProgressRequestPayload() {
        this(null);
    }

    public static void write(class_2540 buf, ResetProgressRequestPayload payload) {
        buf.writeBoolean(payload.targetPlayer != null);
        if (payload.targetPlayer != null) {
            buf.method_10814(payload.targetPlayer);
        }
    }

    public static ResetProgressRequestPayload read(class_2540 buf) {
        boolean hasTarget = buf.readBoolean();
        String targetPlayer = hasTarget ? buf.method_19772() : null;
        return new ResetProgressRequestPayload(targetPlayer);
    }
}
