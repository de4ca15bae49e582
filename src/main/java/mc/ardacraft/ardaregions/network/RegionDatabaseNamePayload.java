/*
 * Carries a single database base name through a buffer, writing null as an empty string so that it
 * is read back as "".
 */
package mc.ardacraft.ardaregions.network;

import net.minecraft.class_2540;

/**
 * Payload carrying a region database base name
 */
public record RegionDatabaseNamePayload(String databaseBaseName) {
    public static RegionDatabaseNamePayload read(class_2540 buf) {
        return new RegionDatabaseNamePayload(buf.method_19772());
    }

    public void write(class_2540 buf) {
        buf.method_10814(databaseBaseName != null ? databaseBaseName : "");
    }
}
