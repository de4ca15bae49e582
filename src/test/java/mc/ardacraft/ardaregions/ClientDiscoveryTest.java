/*
 * Checks what the client sees once it joins: the synced regions and editor choices, the HUD names
 * and popups on entering the seeded squares, and discoveries that are kept in the database across
 * a restart.
 */
package mc.ardacraft.ardaregions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import mc.ardacraft.ardaregions.api.event.ClientDiscoveryPopupEvent;
import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.ClientRegionManager;

import org.junit.jupiter.api.Test;

/** Join sync, discovery and the HUD, in the host's client. */
class ClientDiscoveryTest extends HostTestSupport {

    @Test
    void joinSyncThenDiscoveryOfTheChildShowsOnceAndIsStored() throws Exception {
        startWithParentAndChild();
        ClientRegionManager client = ArdaRegionsClient.getRegionManager();
        assertEquals(Set.of("shire", "hobbiton"), client.getRegionsMap().keySet());
        assertEquals(List.of("ardaregions"), client.getEditorDatabaseChoices());
        assertTrue(client.getEditorWorldChoices().contains("minecraft:the_nether"));
        List<String> popups = new ArrayList<>();
        // Records the region id of each popup event, so the test can count which discoveries were
        // shown.
        ClientDiscoveryPopupEvent.EVENT.register((regionId, name, description, alpha) -> popups.add(regionId));

        // Point 30,30 lies inside both the Shire (0..100) and Hobbiton (20..60).
        run("tp 30 64 30");
        run("tick 40");
        List<String> frame = run("render");
        assertTrue(frame.contains("[draw] Hobbiton"), frame.toString());
        assertTrue(frame.contains("[draw] Hobbiton, The Shire"), frame.toString());
        assertTrue(popups.contains("hobbiton"));
        assertTrue(client.isRegionDiscovered("hobbiton"));
        assertTrue(Files.readString(Paths.get("debug-api-smoke.log")).contains("\"regionId\":\"hobbiton\""));

        quitHost();
        // Quitting has written Hobbiton's discovery as exactly one row.
        assertEquals(1, count("SELECT COUNT(*) FROM player_discoveries WHERE region_id = ?", "hobbiton"));
        startHost();
        popups.clear();
        run("tp 31 64 31");
        run("tick 40");
        assertTrue(run("render").contains("[draw] The Shire"));
        // After the rejoin only the Shire raises a popup, so Hobbiton's stored discovery is not
        // shown a second time.
        assertEquals(Set.of("shire"), Set.copyOf(popups));
    }
}
