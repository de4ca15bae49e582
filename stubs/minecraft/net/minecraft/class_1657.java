// Stand-in for Minecraft 1.20.1's PlayerEntity (not the real game): a player, who reads chat.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import host.Console;

public abstract class class_1657 extends class_1309 {
    protected class_1657(class_1937 world, GameProfile profile) {
        super(world, profile.getId(), profile.getName());
    }

    /** PlayerEntity.sendMessage: the player sees it in chat (or above the hotbar). */
    public void method_7353(class_2561 message, boolean overlay) {
        Console.print((overlay ? "[actionbar] " : "[chat] ") + Console.plain(message.getString()));
    }
}
