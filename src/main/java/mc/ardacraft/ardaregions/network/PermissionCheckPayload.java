package mc.ardacraft.ardaregions.network;

import net.minecraft.class_2540;

/**
 * Client-to-server payload for requesting a permission check.
 * Contains the permission to check and a request id echoed in the response.
 */
public record PermissionCheckPayload(
    String permission,
    int requestId
) {
    public static void write(class_2540 buf, PermissionCheckPayload payload) {
        buf.method_10814(payload.permission());

        // The requestId is echoed in PermissionCheckResponsePayload so the sender can pair each
        // answer with its request.
        buf.writeInt(payload.requestId());
    }

    public static PermissionCheckPayload read(class_2540 buf) {
        String permission = buf.method_19772();

        int requestId = buf.readInt();

        return new PermissionCheckPayload(permission, requestId);
    }

}
