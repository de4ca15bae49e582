// Stand-in for Fabric API (not the real library): the source of a client command.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2172;
import net.minecraft.class_310;
import net.minecraft.class_746;

public interface FabricClientCommandSource extends class_2172 {
    class_746 getPlayer();

    class_310 getClient();
}
