package mc.ardacraft.ardaregions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import mc.ardacraft.ardaregions.client.network.ClientRegionNetworking;

import org.junit.jupiter.api.Test;

/** J24: the server's refusals show on the open map as a red banner and in chat. */
class MapFeedbackTest extends HostTestSupport {

    @Test
    void refusalsShowTheMapBannerAndAChatLine() throws Exception {
        clearGameDirectory();
        seedParentAndChild();
        startHost();
        runUntil("/ardaregions panel", "[screen]");

        ClientRegionNetworking.sendDeleteRegion("shire");
        runUntil("tick", "[chat] Failed to delete region: shire");
        assertTrue(run("render").contains("[draw] Failed to delete region: shire"));

        run("op 0");
        ClientRegionNetworking.sendCreateRegion("bree", "Bree", null, "", List.of(), 0, 255, true);
        runUntil("tick", "[chat] You don't have permission for this.");
        assertTrue(run("render").contains("[draw] You don't have permission for this."));
    }
}
