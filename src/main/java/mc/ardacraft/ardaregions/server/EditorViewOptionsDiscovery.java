package mc.ardacraft.ardaregions.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import mc.ardacraft.ardaregions.data.ModDirectories;
import mc.ardacraft.ardaregions.math.PolygonUtils;

import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side lists for the editor view context (worlds + region database key names).
 */
public final class EditorViewOptionsDiscovery {
    private EditorViewOptionsDiscovery() {}

    /** Sorted unique ids of the server's loaded worlds ({@code minecraft:overworld} if there are none). */
    public static List<String> listWorldIds(MinecraftServer server) {
        // A linked set drops duplicate ids; the order is thrown away by the sort below, so only
        // uniqueness matters here.
        Set<String> ids = new LinkedHashSet<>();
        for (class_3218 world : server.method_3738()) {
            ids.add(world.method_27983().method_29177().toString());
        }
        if (ids.isEmpty()) {
            ids.add("minecraft:overworld");
        }
        List<String> sorted = new ArrayList<>(ids);
        Collections.sort(sorted);
        return sorted;
    }

    /**
     * Whether {@code candidate} refers to the same dimension as an entry in {@code worlds} after {@link PolygonUtils#normalizeWorldName}.
     * A null or blank candidate counts as contained.
     */
    public static boolean listContainsWorldId(List<String> worlds, String candidate) {
        // Blank means "no world chosen", which callers treat as acceptable rather than unknown.
        if (candidate == null || candidate.isBlank()) {
            return true;
        }
        if (worlds == null || worlds.isEmpty()) {
            return false;
        }
        // Exact match first so ids that normalize to null or empty can still be found.
        if (worlds.contains(candidate)) {
            return true;
        }
        String nc = PolygonUtils.normalizeWorldName(candidate);
        if (nc == null || nc.isEmpty()) {
            return false;
        }
        for (String w : worlds) {
            if (w == null || w.isBlank()) {
                continue;
            }
            if (w.equals(candidate)) {
                return true;
            }
            if (nc.equals(PolygonUtils.normalizeWorldName(w))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Database file base names in the {@code db} folder of the world data directory (e.g. {@code ardaregions}).
     * Returns {@code ardaregions} if the directory has no {@code .mv.db} files yet.
     */
    public static List<String> listDatabaseBaseNames(MinecraftServer server) {
        File dbDir = new File(ModDirectories.getWorldDataDir(server), "db");
        List<String> names = new ArrayList<>();
        if (dbDir.isDirectory()) {
            // The listing may return null on an I/O error even when the directory exists, hence
            // the null check below.
            String[] list = dbDir.list((dir, name) -> name.endsWith(".mv.db"));
            if (list != null) {
                for (String fileName : list) {
                    // Strips the double extension, e.g. "ardaregions.mv.db" becomes "ardaregions";
                    // a file named only ".mv.db" gives an empty base and is skipped.
                    String base = fileName.substring(0, fileName.length() - ".mv.db".length());
                    if (!base.isEmpty()) {
                        names.add(base);
                    }
                }
            }
        }
        // The fallback name is returned without sorting because it is the only entry.
        if (names.isEmpty()) {
            names.add("ardaregions");
        } else {
            Collections.sort(names);
        }
        return names;
    }
}
