// Stand-in for Minecraft 1.20.1's ServerPlayerEntity (not the real game): the player on the server.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 implements class_2165 {
    /** ServerPlayerEntity.networkHandler */
    public class_3244 field_13987;
    private int permissionLevel;

    public class_3222(class_3218 world, GameProfile profile, int permissionLevel) {
        super(world, profile);
        this.permissionLevel = permissionLevel;
        this.field_13987 = new class_3244(this);
    }

    /** The host's part: the operator level of the player. */
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /** ServerPlayerEntity.getServerWorld */
    public class_3218 method_51469() {
        return (class_3218) method_37908();
    }

    @Override
    public boolean method_5687(int level) {
        // Stored here; the game asks the server for the profile's operator level.
        return permissionLevel >= level;
    }

    /** Entity.getCommandSource: commands the player runs answer in the player's chat. */
    public class_2168 method_5671() {
        MinecraftServer server = method_5682();
        return new class_2168(this, method_51469(), permissionLevel, method_5477().getString(), server, this);
    }

    @Override
    public void method_43496(class_2561 message) {
        method_7353(message, false);
    }
}
