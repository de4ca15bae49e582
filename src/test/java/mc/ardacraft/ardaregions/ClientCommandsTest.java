/*
 * Drives the client's /ardaregions commands through one host that is started once for the whole
 * class, with the parent Shire and child Hobbiton seeded. Each test sends input lines and checks
 * the printed lines, the managers on either side or the region database. The tests share that host
 * and its state, so a test that changes it must put it back; the panel test does this by raising
 * the operator level again.
 */
package mc.ardacraft.ardaregions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import host.Host;
import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.server.ServerRegionManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Help, reset progress, tile processing, the map panel and the 3D view through the client's command tree ("/..."). */
class ClientCommandsTest extends HostTestSupport {

    @BeforeAll
    static void start() throws Exception {
        // Clears the game directory, seeds the two regions and waits until the join sync has given
        // the client both of them.
        startWithParentAndChild();
    }

    @Test
    void helpComesFromTheClientTree() {
        // The bare command prints the help of the client's tree, and the admin tile-processing
        // line is part of it.
        assertTrue(printed(run("/ardaregions"), "Request server BlueMap tile processing (admin)"));
    }

    @Test
    void resetProgressIsSentToTheServerAndTheClientIsTold() throws Exception {
        UUID player = host.serverPlayer().method_5667();
        ServerRegionManager.getInstance().addDiscoveredRegion(player, "shire");
        run("/ardaregions resetprogress Player");
        // The reset is done by the server, so the test ticks until the answer has emptied the
        // player's discoveries.
        tickUntil(() -> ServerRegionManager.getInstance().getDiscoveredRegions(player).isEmpty());
        assertEquals(0, count("SELECT COUNT(*) FROM player_discoveries WHERE player_uuid = ?", player.toString()));
        assertTrue(printed(runUntil("/ardaregions resetprogress Nobody", "not found"), "Player 'Nobody' not found."));
        // With no name the command resets the caller's own progress, and the answer comes back as
        // a chat line.
        assertTrue(printed(runUntil("/ardaregions resetprogress", "Your discovery progress has been reset"), "[chat]"));
        assertFalse(ArdaRegionsClient.getRegionManager().isRegionDiscovered("shire"));
    }

    @Test
    void processBlueMapTilesGoesToTheServerAsAPacket() throws Exception {
        writeBlueMapTile("1/x2/z3.png", blankTile());
        assertTrue(printed(runUntil("/ardaregions processbluemaptiles", "Tile processing complete"), "Processed 1 tiles"));
        // The tile at zoom 1, x 2, z 3 is written as ardaregions/tiles/1/2/3.tile.
        assertTrue(Files.isRegularFile(Paths.get("ardaregions", "tiles", "1", "2", "3.tile")));
    }

    @Test
    void panelOpensTheMapForAnOperatorOnly() throws Exception {
        assertTrue(printed(runUntil("/ardaregions panel", "[screen]"), "[screen] RegionMapScreen"));
        run("key 256");
        run("op 0");
        assertTrue(printed(runUntil("/ardaregions panel", "permission"), "You don't have permission to use this command."));
        // The field that onEvenTick casts to RegionMapScreen is null, so the refused command
        // opened no map.
        assertEquals(null, Host.client().field_1755);
        // Raises the level again, because the later tests on the shared host need the permission.
        run("op 4");
    }

    @Test
    void panelOpensAfterRejoiningWhileTheLastMapCheckWasUnanswered() throws Exception {
        run("/ardaregions panel");
        run("tick 4"); // the permission granted and the map check sent, not yet answered
        // Rejoining must drop the map check that was left unanswered, or the next panel command
        // would not open the map.
        quitHost();
        startHost();
        assertTrue(printed(runUntil("/ardaregions panel", "[screen]"), "[screen] RegionMapScreen"));
        run("key 256");
    }

    @Test
    void viewCommandsSetWhatTheWorldRenderDraws() throws Exception {
        runUntil("/ardaregions viewall", "Showing all regions");
        assertFalse(run("render").contains("[world] 0 vertices"));
        runUntil("/ardaregions viewnone", "visualisation disabled");
        assertTrue(run("render").contains("[world] 0 vertices"));
        runUntil("/ardaregions view hobbiton", "Showing region: hobbiton");
        assertFalse(run("render").contains("[world] 0 vertices"));
        assertTrue(printed(runUntil("/ardaregions view nowhere", "not found"), "Region not found: nowhere"));
        // Completion offers only the region ids that start with the typed prefix.
        assertEquals(List.of("hobbiton"), host.clientCommands().getCompletionSuggestions("ardaregions view hob", null).getList());
    }
}
