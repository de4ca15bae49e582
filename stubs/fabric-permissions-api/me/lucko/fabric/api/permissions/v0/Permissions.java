// Stand-in for fabric-permissions-api (not the real library): no permission provider is installed,
// so every check falls back to the permission level.
package me.lucko.fabric.api.permissions.v0;

import net.minecraft.class_1297;
import net.minecraft.class_2172;

public final class Permissions {
    private Permissions() {
    }

    public static boolean check(class_2172 source, String permission, int defaultRequiredLevel) {
        return source.method_9259(defaultRequiredLevel);
    }

    public static boolean check(class_1297 entity, String permission, int defaultRequiredLevel) {
        return entity.method_5687(defaultRequiredLevel);
    }
}
