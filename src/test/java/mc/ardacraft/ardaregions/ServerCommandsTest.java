/*
 * Runs commands through the server's command tree with "server /..." and reads the chat lines they
 * print. The permission level matters here. The help test drops to op 0 and restores op 4 at its
 * end. The tile test needs that restore, because processbluemaptiles is refused at op 0.
 */
package mc.ardacraft.ardaregions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import mc.ardacraft.ardaregions.server.ServerRegionManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Help, reset progress, tile processing and the permission check through the server's command tree ("server /..."). */
class ServerCommandsTest extends HostTestSupport {

    @BeforeAll
    static void start() throws Exception {
        clearGameDirectory();
        seedParentAndChild();
        startHost();
    }

    @Test
    void helpShowsAdminLinesOnlyToAdmins() {
        List<String> admin = run("server /ardaregions");
        assertTrue(printed(admin, "[chat] ======== ArdaRegions Commands ========"));
        assertTrue(printed(admin, "/ardaregions processbluemaptiles"));
        run("op 0");
        List<String> player = run("server /ardaregions");
        assertTrue(printed(player, "/ardaregions resetprogress"));
        assertFalse(printed(player, "/ardaregions processbluemaptiles"));
        // At op 0 the command's node is skipped as unusable, so the dispatcher answers as it does
        // for an unmatched argument instead of running the command.
        assertTrue(printed(run("server /ardaregions processbluemaptiles"), "Incorrect argument for command"));
        run("op 4");
    }

    @Test
    void resetProgressClearsOwnAndNamedPlayersDiscoveries() throws Exception {
        ServerRegionManager manager = ServerRegionManager.getInstance();
        UUID player = host.serverPlayer().method_5667();
        manager.addDiscoveredRegion(player, "shire");
        // The discovery is in the database at once, before any reset.
        assertEquals(1, count("SELECT COUNT(*) FROM player_discoveries WHERE player_uuid = ?", player.toString()));

        assertTrue(printed(run("server /ardaregions resetprogress"), "[chat] [ArdaRegions] Your discovery progress has been reset."));
        assertTrue(manager.getDiscoveredRegions(player).isEmpty());
        assertEquals(0, count("SELECT COUNT(*) FROM player_discoveries WHERE player_uuid = ?", player.toString()));

        manager.addDiscoveredRegion(player, "hobbiton");
        // The named form is given the host's own player name, so the same UUID is checked again.
        assertTrue(printed(run("server /ardaregions resetprogress Player"), "Reset discovery progress for player: Player"));
        assertTrue(manager.getDiscoveredRegions(player).isEmpty());
        assertTrue(printed(run("server /ardaregions resetprogress Nobody"), "Player 'Nobody' not found."));
    }

    @Test
    void processBlueMapTilesWritesTileFiles() throws Exception {
        // Each tile is expected back as ardaregions/tiles/<n>/<X>/<Z>.tile with the x and z
        // prefixes dropped; for example, 1/x1/z-1.png becomes tiles/1/1/-1.tile.
        for (String tile : List.of("1/x0/z0.png", "1/x1/z-1.png", "2/x0/z0.png")) {
            writeBlueMapTile(tile, blankTile());
        }
        // Output is collected until the completion line appears, and the count printed must cover
        // all three tiles.
        List<String> out = runUntil("server /ardaregions processbluemaptiles", "Tile processing complete");
        assertTrue(printed(out, "Processed 3 tiles"), out.toString());
        assertTrue(Files.isRegularFile(Paths.get("ardaregions", "tiles", "1", "0", "0.tile")));
        assertTrue(Files.isRegularFile(Paths.get("ardaregions", "tiles", "1", "1", "-1.tile")));
        assertTrue(Files.isRegularFile(Paths.get("ardaregions", "tiles", "2", "0", "0.tile")));
    }
}
