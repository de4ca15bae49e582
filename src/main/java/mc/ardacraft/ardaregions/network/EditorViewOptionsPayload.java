/*
 * Carries two string lists and the two current-selection strings for the editor view dropdowns,
 * written and read in the same order. Null selections and null list entries are sent as empty
 * strings, so the reader gets "" where the sender had null.
 */
package mc.ardacraft.ardaregions.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;

/**
 * Server-to-client: map editor view dropdown options and current selection.
 * Lists are view ids and database base names.
 */
public record EditorViewOptionsPayload(
        List<String> worldIds,
        List<String> databaseBaseNames,
        String currentWorld,
        String currentDatabaseKey) {

    public static void write(class_2540 buf, EditorViewOptionsPayload payload) {
        writeStringList(buf, payload.worldIds);
        writeStringList(buf, payload.databaseBaseNames);
        buf.method_10814(payload.currentWorld != null ? payload.currentWorld : "");
        buf.method_10814(payload.currentDatabaseKey != null ? payload.currentDatabaseKey : "");
    }

    public static EditorViewOptionsPayload read(class_2540 buf) {
        List<String> worlds = readStringList(buf);
        List<String> dbs = readStringList(buf);
        String cw = buf.method_19772();
        String cd = buf.method_19772();
        return new EditorViewOptionsPayload(worlds, dbs, cw, cd);
    }

    /**
     * The list length is written with method_10804 and read back with method_10816. The two must
     * stay paired, unlike the writeInt counts used by some other payloads.
     */
    private static void writeStringList(class_2540 buf, List<String> list) {
        buf.method_10804(list.size());
        for (String s : list) {
            buf.method_10814(s != null ? s : "");
        }
    }

    private static List<String> readStringList(class_2540 buf) {
        int n = buf.method_10816();
        // The list is presized with the decoded count, so a huge count allocates before any string
        // is read.
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(buf.method_19772());
        }
        return out;
    }
}
