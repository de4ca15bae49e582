package mc.ardacraft.ardaregions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import mc.ardacraft.ardaregions.client.network.ClientRegionNetworking;

import org.junit.jupiter.api.Test;

/**
 * A server refusal shows on the open map as a red banner and in chat (RegionEditingTest has the
 * refused delete of a region with children).
 */
class MapFeedbackTest extends HostTestSupport {

    @Test
    void aRefusalShowsTheMapBannerAndAChatLine() throws Exception {
        clearGameDirectory();
        seedParentAndChild();
        startHost();
        runUntil("/ardaregions panel", "[screen]");

        run("op 0");
        ClientRegionNetworking.sendCreateRegion("bree", "Bree", null, "", List.of(), 0, 255, true);
        runUntil("tick", "[chat] You don't have permission for this.");
        assertTrue(run("render").contains("[draw] You don't have permission for this."));
    }
}
