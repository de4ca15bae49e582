/*
 * Registers a test mod's API entrypoint that keeps the API, queries it before the server starts
 * and records the created and discovered events in order. The test then starts the host on the
 * seeded regions and checks the API's region queries, the editor view key, the discovery queries
 * and the order of the events.
 */
package mc.ardacraft.ardaregions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mc.ardacraft.ardaregions.api.ArdaRegionsAPI;
import mc.ardacraft.ardaregions.api.ArdaRegionsApiEntrypoint;
import mc.ardacraft.ardaregions.api.IRegionAPI;
import mc.ardacraft.ardaregions.api.data.ApiRegion;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.server.ServerRegionManager;

import org.junit.jupiter.api.Test;

/** Another mod's arda-regions:api entrypoint, and the API's queries and events. */
class PublicApiTest extends HostTestSupport {
    /**
     * Set by the entrypoint while the host starts, and null until then.
     */
    static ArdaRegionsAPI received;
    /**
     * Events in the order they fired, with no clearing between them.
     */
    static final List<String> EVENTS = new ArrayList<>();

    /** The test mod's entrypoint (src/test/resources/fabric.mod.json). */
    public static class Consumer implements ArdaRegionsApiEntrypoint {
        @Override
        public void onApiReady(ArdaRegionsAPI api) {
            received = api;
            // Asked before the server starts, which must not tie the data to another directory.
            api.getExplorationAPI().hasDiscovered(UUID.randomUUID(), "shire");
            // Both listeners are registered before any region is created or discovered, so each
            // event of the test is recorded.
            api.getRegionCreatedEvent().register(region -> EVENTS.add("created " + region.getId()));
            api.getRegionDiscoveredEvent().register((player, regionId) -> EVENTS.add("discovered " + regionId));
        }
    }

    @Test
    void anotherModGetsTheApiAndItsEvents() throws Exception {
        clearGameDirectory();
        seedParentAndChild();
        startHost();
        // The entrypoint has already run during startHost.
        assertNotNull(received);
        IRegionAPI regions = received.getRegionAPI();

        assertEquals("The Shire", regions.getParentRegion("hobbiton").orElseThrow().getName());
        assertEquals(List.of("hobbiton"), regions.getChildRegions("shire").stream().map(ApiRegion::getId).toList());
        assertEquals(2, regions.getRegionsByWorld("minecraft:overworld").size());
        assertTrue(regions.isPointInRegion("hobbiton", 30, 30, 64, "minecraft:overworld"));
        // X 70 is outside Hobbiton's 20..60 but still inside the Shire.
        assertFalse(regions.isPointInRegion("hobbiton", 70, 30, 64, "minecraft:overworld"));
        assertEquals("ardaregions", received.getMapEditorContextAPI().getViewDatabaseKey());

        UUID player = host.serverPlayer().method_5667();
        ServerRegionManager.getInstance().addDiscoveredRegion(player, "hobbiton");
        assertTrue(received.getExplorationAPI().hasDiscovered(player, "hobbiton"));
        assertEquals(1, received.getExplorationAPI().getDiscoveryCount(player));
        // Creating a region through the server manager fires the API's created event.
        ServerRegionManager.getInstance().createRegion(new Region("bree", "Bree", List.of(), null, List.of(), null));
        // The discovery comes first because addDiscoveredRegion ran before createRegion.
        assertEquals(List.of("discovered hobbiton", "created bree"), EVENTS);
        assertEquals(1, count("SELECT COUNT(*) FROM player_discoveries WHERE region_id = ?", "hobbiton"));
    }
}
