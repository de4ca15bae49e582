package mc.ardacraft.ardaregions.network;

import net.minecraft.class_2540;

/**
 * Server-to-client payload for permission check responses.
 * Contains whether the checked permission is allowed.
 * The requestId matches the requestId from the corresponding PermissionCheckPayload.
 */
public record PermissionCheckResponsePayload(
    boolean allowed,
    int requestId
) {
    /**
     * The order is allowed, then requestId. The requestId ties this answer to its
     * PermissionCheckPayload.
     */
    public static void write(class_2540 buf, PermissionCheckResponsePayload payload) {
        buf.writeBoolean(payload.allowed());

        buf.writeInt(payload.requestId());
    }

    public static PermissionCheckResponsePayload read(class_2540 buf) {
        boolean allowed = buf.readBoolean();

        int requestId = buf.readInt();

        return new PermissionCheckResponsePayload(allowed, requestId);
    }
}
